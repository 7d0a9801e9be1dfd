/*
 * Runs a KE/KY modifier lookup for the selected jurisdiction. On view creation it loads a list of
 * time periods, taking them from SimpleRESTCache when present and otherwise POSTing to the
 * time-periods endpoint and caching the reply. The lists fill a spinner; picking an entry stores
 * its key in _selectedTimePeriodKey, and keys listed in _notAppropriateKeys show a fixed message
 * at once. The search button sends that key and two trimmed codes to the combo endpoint and shows
 * the returned text in the results view. Both requests block user interaction behind the progress
 * bar until the reply arrives, and a failed reply shows the no-connection dialog.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetDMEKEKYModifiersComboResponse
import com.sydaria.android.cgsgomobile.api.GetDMEKEKYModifiersTimePeriodsResponse
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.extensions.disableUserInteraction
import com.sydaria.android.cgsgomobile.extensions.enableUserInteraction
import com.sydaria.android.cgsgomobile.extensions.hideKeyboard
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.util.DialogUtil
import com.sydaria.android.cgsgomobile.util.NetworkUtil
import com.sydaria.android.cgsgomobile.util.SimpleRESTCache
import com.sydaria.android.cgsgomobile.util.StringUtil
import com.sydaria.android.cgsgomobile.view.ExpandableLayout
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

class DMEKEKYFragment : BaseFragment() {
    /**
     * Parallel to _timePeriodsKeys: spinner position i shows _timePeriods[i] and selects
     * _timePeriodsKeys[i]. All three lists are lateinit and are set by refreshNetwork before
     * initSpinner reads them; an earlier read throws UninitializedPropertyAccessException.
     */
    lateinit var _timePeriods: List<String>
    lateinit var _timePeriodsKeys: List<String>
    /**
     * Keys for which no modifier applies; the spinner listener shows a fixed message for them and
     * search() refuses to send them.
     */
    lateinit var _notAppropriateKeys: List<String>
    lateinit var _swipeRefreshLayout: SwipeRefreshLayout

    override public fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                     savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_dme_keky, container, false)

    override public fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The header text depends only on the jurisdiction selected when the view is created.
        view.findViewById<TextView>(R.id.text).text = StringUtil.stringForJurisdiction(RESTClient.selectedJurisdiction)
        view.findViewById<View>(R.id.search_button).setOnClickListener {
            search()
        }

        // Swaps the plus and minus icons on the tap label to match the expanded state of the help
        // section.
        view.findViewById<ExpandableLayout>(R.id.expand_layout).setOnExpandListener(object : ExpandableLayout.OnExpandListener {
            override fun onExpand(expand: Boolean) {
                view.findViewById<TextView>(R.id.tap_text)
                        .setCompoundDrawablesWithIntrinsicBounds(
                                if (expand) R.drawable.ic_minus else R.drawable.ic_plus, 0, 0, 0)
            }
        })
        setHtml(view.findViewById(R.id.expand_text), "<p>The KE/KY Modifier Tool will help Suppliers determine the appropriate use of the KE and/or KY modifiers. The KE and KY modifiers are used to indicate options/accessories used with a non-competitive bid base. Application of the KE and KY modifiers is dependent upon the bid status of the accessory and the base piece of equipment. Please note: This tool strictly provides information on whether the KE, KY, or KE and KY modifier combinations are required. Other modifiers may be required in addition to the KE and/or KY modifier.</p>" +
                "<p>Instructions for Use:</p>" +
                "<ul style=\"padding-left:40px;\"><li>Select the appropriate beneficiary location and date of service for the claim from the drop down menu and press submit</li>" +
                "<li>Enter the accessory code and the base code with which the accessory is used and press submit</li>" +
                "<li>The appropriate combination of the KE and/or KY modifiers will be displayed</li></ul>")

        // Must be assigned before refreshNetwork runs, because refreshNetwork copies and reads it
        // straight away.
        _swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        // A pull-to-refresh skips the cache and always goes to the network when connected.
        _swipeRefreshLayout.setOnRefreshListener {
            refreshNetwork(true)
        }

        refreshNetwork()
    }

    /**
     * With ignoreCache false, a cached reply for this API and jurisdiction is used without any
     * request; with true, the cache is skipped but still rewritten on success.
     */
    private fun refreshNetwork(ignoreCache: Boolean = false){
        val api = RESTClient.API.GetDMEKEKYModifiersTimePeriods
        val swipeRefreshLayout = _swipeRefreshLayout
        if (!ignoreCache) {
            val jsonString = SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)
            // An empty cached string is treated as a cache miss, so control falls through to the
            // network path.
            if (jsonString.isNotEmpty()) {
                val response = Gson().fromJson(jsonString, GetDMEKEKYModifiersTimePeriodsResponse::class.java)
                _timePeriods = response.timePeriods
                _timePeriodsKeys = response.timePeriodsKeys
                _notAppropriateKeys = response.notAppropriateKeys

                initSpinner()
                // The spinner is stopped here too, since a pull-to-refresh that reaches this
                // branch makes no request.
                _swipeRefreshLayout.isRefreshing = false
                return
            }
        }

        // The activity is captured once so the callback re-enables the same activity and shows its
        // dialog.
        val activity = requireActivity()
        if (!NetworkUtil.isNetworkConnected(activity)) {
            swipeRefreshLayout.isRefreshing = false
            DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
            return
        }

        // Interaction is disabled until the callback, which re-enables it and hides the progress
        // bar before looking at the result, on success and on failure alike.
        activity.disableUserInteraction()
        activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

        val payload: Map<String, String>? = null
        // The body is a JSON object holding the jurisdiction's raw value under "Jurisdiction".
        val params = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
        if (payload != null) {
            params.putAll(payload)
        }
        Fuel.post(RESTClient.baseURL.format(api.rawValue))
                .jsonBody(Gson().toJson(params)).response { _, _, result ->
                    activity.enableUserInteraction()
                    activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE

                    val (data, error) = result
                    var isOk = false
                    var diagnostics = ""
                    if (error == null) {
                        // Relies on Fuel's Result carrying data whenever error is null.
                        val jsonData = String(data!!)
                        // The server reports success through its "Diagnostics" field
                        val map = try { Gson().fromJson<Map<String, Any>>(jsonData, object: TypeToken<Map<String, Any>>(){}.type) } catch (e: JsonSyntaxException) { null }
                        // A Diagnostics value that is missing or not a string gives an empty
                        // string, which is not "OK".
                        diagnostics = map?.get("Diagnostics") as? String ?: ""
                        // Only the exact string "OK" counts as success. Any other diagnostics
                        // value, a body that is not JSON, or a transport error, falls through to the
                        // failure dialog below.
                        isOk = diagnostics == "OK"
                        if (isOk) {
                            val response =  Gson().fromJson(jsonData, GetDMEKEKYModifiersTimePeriodsResponse::class.java)
                            _timePeriods = response.timePeriods
                            _timePeriodsKeys = response.timePeriodsKeys
                            _notAppropriateKeys = response.notAppropriateKeys

                            // The spinner is only there while the view is; a later view reads the cache.
                            if (view != null) initSpinner()
                            _swipeRefreshLayout.isRefreshing = false
                            if(payload == null) {
                                // The cache is written only on this success path, keyed by API and
                                // jurisdiction, which is what the cache read above looks up.
                                SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, jsonData)
                            }
                        }
                    } else {
                        Log.d("AppLog", error.toString())
                    }

                    if (!isOk) {
                        val failureBlock: ((String) -> Unit)? = null
                        if (failureBlock != null) {
                            failureBlock(diagnostics)
                        } else {
                            swipeRefreshLayout?.isRefreshing = false
                            DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
                        }
                    }
                }
    }

    /**
     * Empty until a spinner item is chosen; search() does nothing while it is empty.
     */
    private var _selectedTimePeriodKey = ""
    /**
     * Called only after the three lists are set; it replaces the adapter and listener on each
     * load, so a refresh rebuilds the list from the new data.
     */
    internal fun initSpinner() {
        val adapter = ArrayAdapter(requireActivity(),
                R.layout.multiline_spinner_item, _timePeriods)
        adapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner1).apply {
            this.adapter = adapter
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Assumes _timePeriodsKeys has at least as many entries as _timePeriods;
                    // otherwise this index throws.
                    _selectedTimePeriodKey = _timePeriodsKeys[position]
                    if (_notAppropriateKeys.contains(_selectedTimePeriodKey)) {
                        // Shown locally with no request, since search() would refuse this key
                        // anyway.
                        applyResult("The KE and/or KY modifier are not appropriate.")
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
    }

    /**
     * From API 24 the two-argument fromHtml with compact mode is used; older devices fall back to
     * the one-argument overload.
     */
    private fun setHtml(textView: TextView, html: String) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            textView.text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION") textView.text = Html.fromHtml(html)
        }
    }

    /**
     * Sends the chosen time period and the two codes to the combo endpoint and shows the reply.
     */
    private fun search() {
        val view = requireView()
        val edit1 = view.findViewById<EditText>(R.id.edit1)
        val edit2 = requireView().findViewById<EditText>(R.id.edit2)

        val accessoryCode = edit1.text.toString().trim()
        val baseCode = edit2.text.toString().trim()
        // Returns silently with no dialog; for example an accessory code of "  " trims to empty
        // and stops here, as does a key from _notAppropriateKeys.
        if (accessoryCode.isEmpty() || baseCode.isEmpty() || _selectedTimePeriodKey.isEmpty() || _notAppropriateKeys.contains(_selectedTimePeriodKey)) {
            return
        }

        // Hides the previous result while the request runs; only applyResult makes the view
        // visible again.
        requireView().findViewById<TextView>(R.id.results).visibility = View.INVISIBLE
        val activity = requireActivity()
        activity.hideKeyboard(edit1)

        val api = RESTClient.API.GetDMEKEKYModifiersCombo
        // Keys are the field names the combo endpoint reads; the trimmed values are sent.
        val payload: Map<String, String>? =
                mapOf(
                        "dpTimePeriod" to _selectedTimePeriodKey,
                        "txtAc" to accessoryCode,
                        "txtBaseCode" to baseCode)
        if (payload == null) {
            val jsonString = SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)
            if (jsonString.isNotEmpty()) {
                val response = Gson().fromJson(jsonString, GetDMEKEKYModifiersComboResponse::class.java)
                applyResult(response.lblLongTimePeriod)
                return
            }
        }

        // The no-connection dialog is shown without touching the progress bar, since it has not
        // been shown yet.
        if (!NetworkUtil.isNetworkConnected(activity)) {
            DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
            return
        }

        activity.disableUserInteraction()
        activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

        // The merged body looks like {"Jurisdiction": raw value, "dpTimePeriod": key, "txtAc":
        // accessory, "txtBaseCode": base}; a payload key equal to "Jurisdiction" would overwrite
        // the first entry.
        val params = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
        if (payload != null) {
            params.putAll(payload)
        }
        Fuel.post(RESTClient.baseURL.format(api.rawValue))
                .jsonBody(Gson().toJson(params)).response { _, _, result ->
                    activity.enableUserInteraction()
                    // Runs before the result is checked, so interaction returns even when the
                    // request fails.
                    activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE

                    val (data, error) = result
                    var isOk = false
                    var diagnostics = ""
                    if (error == null) {
                        val jsonData = String(data!!)
                        // The server reports success through its "Diagnostics" field
                        val map = try { Gson().fromJson<Map<String, Any>>(jsonData, object: TypeToken<Map<String, Any>>(){}.type) } catch (e: JsonSyntaxException) { null }
                        diagnostics = map?.get("Diagnostics") as? String ?: ""
                        // As in refreshNetwork, only the exact string "OK" counts as success.
                        isOk = diagnostics == "OK"
                        if (isOk) {
                            // lblLongTimePeriod holds the text shown to the user as the result.
                            val response =  Gson().fromJson(jsonData, GetDMEKEKYModifiersComboResponse::class.java)
                            // The fragment's view, not the one search() started from: gone once the screen is left.
                            if (this.view != null) applyResult(response.lblLongTimePeriod)

                            if(payload == null) {
                                SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, jsonData)
                            }
                        }
                    } else {
                        Log.d("AppLog", error.toString())
                    }

                    if (!isOk) {
                        val failureBlock: ((String) -> Unit)? = null
                        if (failureBlock != null) {
                            failureBlock(diagnostics)
                        } else {
                            var swipeRefreshLayout: SwipeRefreshLayout? = null
                            swipeRefreshLayout?.isRefreshing = false
                            DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
                        }
                    }
                }
    }

    /**
     * Sets the result text and makes it visible; requireView throws IllegalStateException with no
     * view, which is why the network callback checks the view first.
     */
    internal fun applyResult(value: String) {
        requireView().findViewById<TextView>(R.id.results).text = value
        requireView().findViewById<TextView>(R.id.results).visibility = View.VISIBLE
    }

    /**
     * Returns a fixed label for this screen, the same for every jurisdiction.
     */
    override fun firebaseScreenName(): String {
        return "KE/KY Modifier"
    }
}
