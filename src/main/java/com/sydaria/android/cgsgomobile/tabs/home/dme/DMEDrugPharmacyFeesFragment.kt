/*
 * Shows the drug and pharmacy fee schedule for the selected jurisdiction, one billing quarter at a
 * time. Loading starts with a request for the available quarters, which are shown as labels in a
 * spinner; each label has a key at the same index. When the spinner reports a selection, the key
 * is posted as CSVPath, and the parsed fee list and note fill the list view. The search box
 * filters whatever adapter is current, and the last query is kept so that each newly loaded list
 * starts out filtered. Tapping a row opens a dialog with its fee, and its dosage when there is
 * one.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetDMEDrugFeesCSVLinksResponse
import com.sydaria.android.cgsgomobile.api.GetDMEDrugFeesCSVParsedResponse
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.extensions.disableUserInteraction
import com.sydaria.android.cgsgomobile.extensions.enableUserInteraction
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.util.DialogUtil
import com.sydaria.android.cgsgomobile.util.Fonts
import com.sydaria.android.cgsgomobile.util.NetworkUtil
import com.sydaria.android.cgsgomobile.util.SimpleRESTCache
import com.sydaria.android.cgsgomobile.util.StringUtil
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import java.util.Locale

class DMEDrugPharmacyFeesFragment : BaseFragment() {

    /**
     * Spinner labels from the quarters response, replaced on every quarter load and paired by
     * index with _quarterKeys.
     */
    private lateinit var _quarters: Array<String>
    /**
     * Keys sent as CSVPath; spinner position N maps to _quarterKeys[N], so the code expects this
     * array to be at least as long as _quarters.
     */
    private lateinit var _quarterKeys: Array<String>
    private lateinit var _noteLabel: TextView
    private lateinit var _listView: ListView
    private lateinit var _swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Stays null until the first fee list arrives and is replaced by each later quarter load, so
     * the search listener reaches it only through safe calls.
     */
    private var adapter: DrugFeesAdapter? = null
    /**
     * Last search text. A null change leaves it unchanged, and each new adapter is filtered with
     * it at once, so the search survives a quarter change.
     */
    private var _query: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dme_drug_pharmacy_fees, container, false)
    }

    /**
     * _swipeRefreshLayout must be assigned before refreshNetwork() runs, because that method reads
     * it immediately.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        _noteLabel = view.findViewById<TextView>(R.id.note_label)
        _listView = view.findViewById<ListView>(R.id.list)

        val searchView = view.findViewById<SearchView>(R.id.searchview)
        // These are the AppCompat SearchView's own internal views, restyled here with the app font
        // and icon.
        val searchEditText = searchView.findViewById<TextView>(R.id.search_src_text)
        searchEditText.typeface = Fonts.bryantProRegular
        val searchIcon = searchView.findViewById<ImageView>(R.id.search_button)
        searchIcon.setImageResource(R.drawable.ic_search)
        searchView.isSubmitButtonEnabled = false
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText != null) {
                    _query = newText
                }
                // When the text is cleared, the adapter's full data is restored before the empty
                // filter runs, so every row shows again. Before a fee list has loaded there is no
                // adapter yet.
                if(StringUtil.isNullOrEmpty(newText)){
                    _listView.clearTextFilter()
                    adapter?.resetData()
                    adapter?.notifyDataSetChanged()
                }
                // The filter runs for every change, including the empty text after the reset
                // above, so the list always matches the box.
                adapter?.filter?.filter(newText)
                return true
            }
        })

        _swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // A pull-to-refresh skips the cache and asks the server for the quarter list again.
        _swipeRefreshLayout.setOnRefreshListener { refreshNetwork(true) }

        // The first load prefers the cached quarter list for the current jurisdiction.
        refreshNetwork()
    }

    /**
     * Fills the quarter spinner, either from the cached response for this API and jurisdiction or
     * from a network request. A forced refresh skips the cache. A cache hit returns before the
     * connectivity check, so cached quarters still show when offline.
     */
    private fun refreshNetwork(ignoreCache: Boolean = false) {
        val api = RESTClient.API.GetDMEDrugFeesCSVLinks
        val appCompatActivity = requireActivity()
        val swipeRefreshLayout = _swipeRefreshLayout

        if(!ignoreCache) {
            val cachedResponse = SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)
            // An empty cached string counts as no entry and falls through to the network path.
            if (cachedResponse.isNotEmpty()) {
                val response = Gson().fromJson(cachedResponse, GetDMEDrugFeesCSVLinksResponse::class.java)
                _quarters = response.quarters.toTypedArray()
                _quarterKeys = response.quartersKeys.toTypedArray()
                val spinnerAdapter =
                    ArrayAdapter(requireActivity(), R.layout.simple_spinner_item, _quarters)
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                // The adapter is set before the listener; a selection then calls refresh() with
                // the key at the same position, e.g. position 2 sends _quarterKeys[2].
                view?.findViewById<Spinner>(R.id.quarter_spinner)?.adapter = spinnerAdapter
                view?.findViewById<Spinner>(R.id.quarter_spinner)?.onItemSelectedListener =
                    object : AdapterView.OnItemSelectedListener {
                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }

                        override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {
                            refresh(_quarterKeys[position])
                        }
                    }
                // No request was made on this path, so the pull indicator is cleared directly.
                _swipeRefreshLayout.isRefreshing = false
                return
            }
        }

        if (!NetworkUtil.isNetworkConnected(appCompatActivity)) {
            swipeRefreshLayout.isRefreshing = false
            DialogUtil.displayAlertDialog(
                appCompatActivity,
                R.string.app_name,
                R.string.dialog_message_no_connection,
                android.R.string.ok
            )
            return
        }

        // The quarter-list request carries only the jurisdiction's raw value.
        val apiParams = mutableMapOf<String, String>("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)

        executeRequest(
            appCompatActivity,
            api,
            apiParams,
            swipeRefreshLayout
        ) {
            // Parses the same way as the cached path. done() only runs after executeRequest has
            // seen Diagnostics "OK".
            val response = Gson().fromJson(it, GetDMEDrugFeesCSVLinksResponse::class.java)
            _quarters = response.quarters.toTypedArray()
            _quarterKeys = response.quartersKeys.toTypedArray()
            val spinnerAdapter =
                ArrayAdapter(appCompatActivity, R.layout.simple_spinner_item, _quarters)
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            view?.findViewById<Spinner>(R.id.quarter_spinner)?.adapter = spinnerAdapter
            view?.findViewById<Spinner>(R.id.quarter_spinner)?.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }

                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        refresh(_quarterKeys[position])
                    }
                }

            _swipeRefreshLayout.isRefreshing = false

            // The raw JSON is stored after the UI is updated. A later non-forced load for this
            // jurisdiction then reads it instead of calling the network.
            SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, it)
        }
    }
    /**
     * Loads the fee list for one quarter key and rebuilds the list view. Shown by spinner
     * selection; each call creates a fresh adapter and a fresh row click handler.
     */
    fun refresh(quarter: String) {
        val api = RESTClient.API.GetDMEDrugFeesCSVParsed
        val appCompatActivity = requireActivity()
        val params = mapOf<String, String>("CSVPath" to quarter)

        if(params == null) {
            val cachedResponse = SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)
            if(cachedResponse.isNotEmpty()) {
                val response = Gson().fromJson(cachedResponse, GetDMEDrugFeesCSVParsedResponse::class.java)
                _noteLabel.text = response.drugFeesNote

                adapter = DrugFeesAdapter(activity, response.drugFees)
                _listView.adapter = adapter
                adapter!!.filter.filter(_query)
                _listView.setOnItemClickListener { parent, view, position, id ->
                    adapter!!.getItem(position).apply {
                        if (this.dosage.length > 0) {
                            val message =
                                String.format(Locale.US, getString(R.string.dosage_and_fee_message), this.dosage, this.fee)
                            DialogUtil.displayAlertDialog(
                                requireActivity(),
                                getString(R.string.dosage_and_fee_title),
                                message,
                                android.R.string.ok
                            )

                        } else {
                            val message = String.format(Locale.US, getString(R.string.fee_message), this.fee)
                            DialogUtil.displayAlertDialog(
                                requireActivity(),
                                getString(R.string.fee_title),
                                message,
                                android.R.string.ok
                            )
                        }
                    }
                }
                return
            }
        }

        // For a quarter key k the body becomes {"Jurisdiction": rawValue, "CSVPath": k}.
        val apiParams = mutableMapOf<String, String>("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
        if(params != null) {
            apiParams.putAll(params)
        }

        // No pull indicator is passed, so a failed fee request only produces the alert.
        val swipeRefreshLayout: SwipeRefreshLayout? = null

        // When offline, the alert shows and the list keeps whatever fees it already held.
        if (!NetworkUtil.isNetworkConnected(appCompatActivity)) {
            DialogUtil.displayAlertDialog(
                appCompatActivity,
                R.string.app_name,
                R.string.dialog_message_no_connection,
                android.R.string.ok
            )
            return
        }

        executeRequest(
            appCompatActivity,
            api,
            apiParams,
            swipeRefreshLayout
        ) {
            val response = Gson().fromJson(it, GetDMEDrugFeesCSVParsedResponse::class.java)
            _noteLabel.text = response.drugFeesNote

            val drugFees = response.drugFees
            // Replacing the adapter drops the old list. Filtering with _query right away keeps the
            // current search text applied to the new quarter.
            adapter = DrugFeesAdapter(appCompatActivity, drugFees)
            _listView.adapter = adapter
            adapter!!.filter.filter(_query)

            // The tapped row is looked up through the current adapter. A non-empty dosage selects
            // the two-value dosage message; otherwise only the fee is formatted.
            _listView.setOnItemClickListener { parent, view, position, id ->
                adapter!!.getItem(position).apply {
                    if (this.dosage.length > 0) {
                        val message =
                            String.format(Locale.US, getString(R.string.dosage_and_fee_message), this.dosage, this.fee)
                        DialogUtil.displayAlertDialog(
                            requireActivity(),
                            getString(R.string.dosage_and_fee_title),
                            message,
                            android.R.string.ok
                        )

                    } else {
                        val message = String.format(Locale.US, getString(R.string.fee_message), this.fee)
                        DialogUtil.displayAlertDialog(
                            requireActivity(),
                            getString(R.string.fee_title),
                            message,
                            android.R.string.ok
                        )
                    }
                }
            }

            if(params == null) {
                SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, it)
            }
        }
    }

    // Posts the parameters as JSON to the API and passes the body to done when its "Diagnostics" is "OK";
    // otherwise stops the refresh indicator and shows the no-connection alert.
    private fun executeRequest(
        a: Activity,
        api: RESTClient.API,
        parameters: Map<String, String>,
        swipeRefreshLayout: SwipeRefreshLayout?,
        done: (String) -> Unit
    ) {
        // Input is blocked and the activity's progress bar shown until the response callback,
        // which undoes both first, whatever the outcome.
        a.disableUserInteraction()
        a.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

        // The endpoint URL comes from substituting the API's raw value into the base URL format
        // string.
        Fuel.post(String.format(RESTClient.baseURL, api.rawValue))
            .jsonBody(Gson().toJson(parameters))
            .response { _, _, result ->
                a.enableUserInteraction()
                a.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE

                // Fuel's result destructures into the body bytes and an error; the error is null
                // on success.
                val (bytes, error) = result
                val success: Boolean
                if (error == null) {
                    // The body is decoded as UTF-8 before being parsed into a generic map, only to
                    // read the Diagnostics field.
                    val json = String(bytes!!, Charsets.UTF_8)
                    val map: Map<String, Any>? =
                        try { Gson().fromJson(json, object : TypeToken<Map<String, Any>>() {}.type) } catch (e: JsonSyntaxException) { null }
                    // Success requires "Diagnostics" to be exactly "OK". Any other value, or a body
                    // that is not JSON, skips done() and falls through to the alert below.
                    success = "OK" == map?.get("Diagnostics")
                    if (success) {
                        done(json)
                    }
                } else {
                    // Transport or HTTP errors are logged under the "CGS" tag and then handled
                    // like a failed Diagnostics check.
                    Log.d("CGS", error.toString())
                    success = false
                }

                if (!success) {
                    // Only callers that passed a layout get their pull indicator stopped; the
                    // alert is shown either way.
                    swipeRefreshLayout?.isRefreshing = false
                    DialogUtil.displayAlertDialog(
                        a,
                        R.string.app_name,
                        R.string.dialog_message_no_connection,
                        android.R.string.ok
                    )
                }
            }
    }

    /**
     * A fixed label naming this screen.
     */
    override fun firebaseScreenName(): String {
        return "Drug/Pharmacy Fees"
    }
}
