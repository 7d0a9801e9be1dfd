/*
 * Loads the state and quarter choices for a DMEPOS fee schedule search and then runs that search.
 * The choices come from the cache for the selected jurisdiction, or from a POST to the REST API.
 * They fill two spinners, and each spinner's listener writes the chosen key into _selectedState or
 * _selectedQuarter and calls refresh. refresh enables the search button only when both keys are
 * set. search posts both keys and the typed code. When the reply's Diagnostics is "OK", it
 * navigates to the viewer with the returned tableHTML. onViewCreated must bind the views before
 * refreshNetwork runs, because refreshNetwork and refresh use the lateinit views.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetDMEPOSFeeSchedulesSearchOptionsResponse
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.extensions.disableUserInteraction
import com.sydaria.android.cgsgomobile.extensions.enableUserInteraction
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.util.DialogUtil
import com.sydaria.android.cgsgomobile.util.NetworkUtil
import com.sydaria.android.cgsgomobile.util.SimpleRESTCache
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

class DMEPOSFeeSchedulesFragment : BaseFragment() {
    /**
     * Key of the chosen state. An empty value means nothing is chosen, which is also what the hint
     * row at position 0 maps to.
     */
    internal var _selectedState = ""
    internal var _selectedQuarter = ""

    /**
     * These are parallel arrays: _states[i] is the label shown and _statesKeys[i] is the key sent.
     * Index 0 is always the hint with key "". For example, states ["A","B"] become labels
     * [hint,"A","B"] and keys ["",kA,kB], so picking position 2 stores kB.
     */
    internal lateinit var _states: Array<String>
    internal lateinit var _statesKeys: Array<String>
    /**
     * Same layout as the state arrays: the quarter hint at index 0 with key "", then the quarters
     * from the reply in order.
     */
    internal lateinit var _quarters: Array<String>
    internal lateinit var _quartersKeys: Array<String>

    private lateinit var _codeEditText : EditText
    private lateinit var _searchButton : Button

    /**
     * Kept as a field so refreshNetwork can stop its spinner once options load or a failure is
     * shown.
     */
    internal lateinit var _swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dmepos_fee_schedules, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        _codeEditText = view.findViewById(R.id.code_edittext)
        _searchButton = view.findViewById(R.id.search_button)

        // The button stays disabled until refresh sees both keys, but search checks them again.
        _searchButton.setOnClickListener { search() }

        _swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)

        // A pull always goes to the network, so newer options replace the cached ones.
        _swipeRefreshLayout.setOnRefreshListener { refreshNetwork(true) }
        // The first load passes ignoreCache = false, so cached options are used when present and
        // no request is made.
        refreshNetwork()

    }

    /**
     * Fills the spinners from one search-options reply, taken from the cache or fetched. On a
     * network fetch, the spinner indicator and dialog are handled inside the async callback.
     */
    private fun refreshNetwork(ignoreCache: Boolean = false) {
        val activity = requireActivity()

        val api = RESTClient.API.GetDMEPOSFeeSchedulesSearchOptions
        val swipeRefreshLayout = _swipeRefreshLayout

        // Use the cached search options when available
        if (!ignoreCache) {
            // The cache is keyed by API and jurisdiction, and an empty string means a miss. A hit
            // is parsed straight into the typed response without checking Diagnostics, because
            // only replies that passed that check are cached.
            val responseString = SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)
            if (responseString.isNotEmpty()) {
                val response = Gson().fromJson(responseString, GetDMEPOSFeeSchedulesSearchOptionsResponse::class.java)

                // The hint row is prepended to both labels and keys, so indexes stay aligned with
                // the spinner positions.
                _states = arrayOf(getString(R.string.dmepos_select_the_state_hint)) + response.states.toTypedArray()
                _statesKeys = arrayOf("") + response.statesKeys.toTypedArray()
                _quarters = arrayOf(getString(R.string.dmepos_select_a_quarter_hint)) + response.quarters.toTypedArray()
                _quartersKeys = arrayOf("") + response.quartersKeys.toTypedArray()

                val statesAdapter = ArrayAdapter<String>(requireActivity(), R.layout.simple_spinner_item, _states)
                statesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                view?.findViewById<Spinner>(R.id.state_spinner)?.adapter = statesAdapter
                // Picking the hint row stores "" and so disables search again.
                view?.findViewById<Spinner>(R.id.state_spinner)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {}

                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        _selectedState = _statesKeys[position]
                        refresh()
                    }
                }

                val quartersAdapter = ArrayAdapter<String>(requireActivity(), R.layout.simple_spinner_item, _quarters)
                quartersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                view?.findViewById<Spinner>(R.id.quarter_spinner)?.adapter = quartersAdapter
                view?.findViewById<Spinner>(R.id.quarter_spinner)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {}

                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        _selectedQuarter = _quartersKeys[position]
                        refresh()
                    }
                }

                // The selection fields are not cleared here, so the button state follows whatever
                // keys are still stored.
                refresh()

                _swipeRefreshLayout.isRefreshing = false

                // A cache hit ends here and skips the network path below.
                return
            }
        }

        // With no connection, the pull indicator is stopped before the alert, or it would keep
        // spinning.
        if (!NetworkUtil.isNetworkConnected(activity)) {
            swipeRefreshLayout.isRefreshing = false
            DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
        }
        else {
            // Input is blocked and the progress bar shown until the callback runs, and the
            // callback undoes both first, whatever the outcome.
            activity.disableUserInteraction()
            activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

            // The only body field is the jurisdiction's raw value.
            val parameters = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
            // baseURL is a format string, and the API's raw value fills its placeholder to make
            // the endpoint.
            Fuel.post(String.format(RESTClient.baseURL, api.rawValue))
                .jsonBody(Gson().toJson(parameters))
                .response { _, _, result ->
                    activity.enableUserInteraction()
                    activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
                    // The screen was left while the request ran: there is nothing to show the reply on.
                    if (!isAdded) return@response

                    // Exactly one of bytes or error is expected to be set; bytes is read only when
                    // error is null.
                    val (bytes, error) = result
                    val success: Boolean
                    if (error == null) {
                        val json = String(bytes!!, Charsets.UTF_8)
                        // A first, untyped parse only reads Diagnostics. The typed parse follows
                        // only when Diagnostics is "OK"; a body that is not JSON is a failure.
                        val map: Map<String, Any>? = try { Gson().fromJson(json, object : TypeToken<Map<String, Any>>() {}.type) } catch (e: JsonSyntaxException) { null }
                        // This is true only when Diagnostics is the string "OK". A null map or a
                        // missing or different value counts as failure.
                        success = "OK" == map?.get("Diagnostics")
                        if (success) {
                            // This parse runs only after the Diagnostics check, and it repeats the
                            // cache branch's work on the fresh reply.
                            val response = Gson().fromJson(json, GetDMEPOSFeeSchedulesSearchOptionsResponse::class.java)

                            _states = arrayOf(getString(R.string.dmepos_select_the_state_hint)) + response.states.toTypedArray()
                            _statesKeys = arrayOf("") + response.statesKeys.toTypedArray()
                            _quarters = arrayOf(getString(R.string.dmepos_select_a_quarter_hint)) + response.quarters.toTypedArray()
                            _quartersKeys = arrayOf("") + response.quartersKeys.toTypedArray()

                            val statesAdapter = ArrayAdapter<String>(requireActivity(), R.layout.simple_spinner_item, _states)
                            statesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                            view?.findViewById<Spinner>(R.id.state_spinner)?.adapter = statesAdapter
                            view?.findViewById<Spinner>(R.id.state_spinner)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                                override fun onNothingSelected(parent: AdapterView<*>?) {}

                                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                    _selectedState = _statesKeys[position]
                                    refresh()
                                }
                            }

                            val quartersAdapter = ArrayAdapter<String>(requireActivity(), R.layout.simple_spinner_item, _quarters)
                            quartersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                            view?.findViewById<Spinner>(R.id.quarter_spinner)?.adapter = quartersAdapter
                            view?.findViewById<Spinner>(R.id.quarter_spinner)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                                override fun onNothingSelected(parent: AdapterView<*>?) {}

                                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                    _selectedQuarter = _quartersKeys[position]
                                    refresh()
                                }
                            }

                            refresh()

                            // Stops the pull indicator on success, matching the cache branch.
                            _swipeRefreshLayout.isRefreshing = false

                            // The raw JSON is stored only after the OK check, so a later cache hit
                            // can skip that check.
                            SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, json)
                        }
                    } else {
                        // A transport or HTTP error is logged and handled the same way as a non-OK
                        // reply.
                        Log.d("CGS", error.toString())
                        success = false
                    }

                    // Every failure, from the network or from Diagnostics, shows the same
                    // no-connection alert and clears the pull indicator.
                    if (!success) {
                        swipeRefreshLayout.isRefreshing = false
                        DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
                    }
                }
        }

    }

    /**
     * Both keys must be non-empty; choosing the hint row in either spinner turns the button off.
     */
    internal fun refresh() {
        _searchButton.isEnabled = (_selectedState.isNotEmpty() && _selectedQuarter.isNotEmpty())
    }

    /**
     * The typed code is sent as it is, even when empty; only the two spinner keys are required.
     */
    private fun search() {
        val mnuState = _selectedState
        val mnuFeeSchedule = _selectedQuarter
        val txtCode = _codeEditText.text.toString()

        // A missing key returns quietly, with no request and no message.
        if (mnuState.isEmpty() || mnuFeeSchedule.isEmpty()) {
            return
        }

        val activity = requireActivity()

        val api = RESTClient.API.GetDMEPOSFeeSchedule
        // The server reads these field names: mnuState, mnuFeeSelection and txtCode.
        val params = mapOf<String, String>("mnuState" to mnuState, "mnuFeeSelection" to mnuFeeSchedule, "txtCode" to txtCode)

        if (params == null) {
            val responseString = SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)
            if (responseString.isNotEmpty()) {
                val response = Gson().fromJson(responseString, Map::class.java)
                val html = response["tableHTML"] as String
                val bundle = bundleOf("tableHTML" to html)
                findNavController().navigate(R.id.action_navigate_to_dmepos_fee_schedule_viewer, bundle)
                return
            }
        }

        // Unlike refreshNetwork, there is no pull indicator to stop here, only the alert.
        if (!NetworkUtil.isNetworkConnected(activity)) {
            DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
        }
        else {
            activity.disableUserInteraction()
            activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

            val parameters = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
            // The search fields are added next to Jurisdiction in one JSON object.
            parameters.putAll(params)
            Fuel.post(String.format(RESTClient.baseURL, api.rawValue))
                .jsonBody(Gson().toJson(parameters))
                .response { _, _, result ->
                    activity.enableUserInteraction()
                    activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
                    // The screen was left while the request ran: there is nothing to show the reply on.
                    if (!isAdded) return@response

                    val (bytes, error) = result
                    val success: Boolean
                    if (error == null) {
                        val json = String(bytes!!, Charsets.UTF_8)
                        val map: Map<String, Any>? = try { Gson().fromJson(json, object : TypeToken<Map<String, Any>>() {}.type) } catch (e: JsonSyntaxException) { null }
                        // The same Diagnostics rule as the options request decides success.
                        success = "OK" == map?.get("Diagnostics")
                        if (success) {
                            // An OK reply must carry tableHTML as a string; the cast takes it as
                            // is and passes it on unchanged.
                            val response = Gson().fromJson(json, Map::class.java)
                            val html = response["tableHTML"] as String
                            val bundle = bundleOf("tableHTML" to html)
                            // The viewer gets the HTML through the bundle key "tableHTML". This
                            // reply is not cached.
                            findNavController().navigate(R.id.action_navigate_to_dmepos_fee_schedule_viewer, bundle)
                        }
                    } else {
                        Log.d("CGS", error.toString())
                        success = false
                    }

                    if (!success) {
                        DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
                    }
                }
        }
    }

    /**
     * Fixed screen name, returned through the BaseFragment override.
     */
    override fun firebaseScreenName(): String {
        return "DMEPOS Fee Schedules"
    }

}
