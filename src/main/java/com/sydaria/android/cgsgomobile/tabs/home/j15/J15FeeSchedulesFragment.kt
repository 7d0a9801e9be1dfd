/*
 * Lets the user pick a state and a year from lists supplied by the server, optionally type a code,
 * and fetch a fee-schedule table that is handed to a viewer screen. onViewCreated binds the views
 * and calls refreshNetwork, which fills both spinners from SimpleRESTCache or from a POST to
 * GetJ15FeeSchedulesSearchOptions. Each spinner selection stores a key and calls refresh, which
 * enables the search button only once both a state and a year are chosen. search then posts Year,
 * State and HCPCSCode1 with the jurisdiction to GetJ15FeeSchedule and navigates with the returned
 * tableHTML. The view fields are lateinit, so refreshNetwork and search rely on onViewCreated
 * having run first.
 */
package com.sydaria.android.cgsgomobile.tabs.home.j15

import android.app.Activity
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
import com.sydaria.android.cgsgomobile.api.GetJ15FeeSchedulesSearchOptionsResponse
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

/**
 * The current selection is kept as server keys rather than as the labels shown; an empty string
 * means nothing is chosen.
 */
class J15FeeSchedulesFragment : BaseFragment() {
    /**
     * Holds the _statesKeys entry for the chosen spinner row, or "" while the placeholder row is
     * selected; refresh and search both treat "" as no selection.
     */
    private var _selectedState: String = ""
    /**
     * _states holds the labels shown and _statesKeys the values sent to the server. Both are read
     * at the same spinner position, so index i of one must match index i of the other. Both stay
     * unset until refreshNetwork gets a response.
     */
    private lateinit var _states: Array<String>
    private lateinit var _statesKeys: Array<String>

    /**
     * Same scheme as the state fields, for the year chosen in quarter_spinner.
     */
    private var _selectedYear: String = ""
    private lateinit var _years: Array<String>
    private lateinit var _yearsKeys: Array<String>

    private lateinit var _codeEditText: EditText
    private lateinit var _searchButton: Button

    private lateinit var _swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_j15_fee_schedules, container, false)

    /**
     * Views must be bound before refreshNetwork runs, because its cache path and reply handler
     * read _swipeRefreshLayout and call refresh, which reads _searchButton.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        _codeEditText = view.findViewById(R.id.code_edittext)
        _searchButton = view.findViewById(R.id.search_button)
        _searchButton.setOnClickListener {this.search()}

        _swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        // A pull-to-refresh skips the cache, so it always goes to the network or, when offline, to
        // the no-connection dialog.
        _swipeRefreshLayout.setOnRefreshListener{this.refreshNetwork(true)}

        // The first load may use cached options, so the screen can still fill its spinners offline
        // once a reply has been cached.
        this.refreshNetwork()
    }

    /**
     * Loads the search options and rebuilds both spinners. With ignoreCache false, a non-empty
     * cached body for this API and the selected jurisdiction is used, and the method returns
     * without a request. Otherwise it checks connectivity and posts only the Jurisdiction. On a
     * reply whose Diagnostics is OK, it fills the spinners the same way and stores the body in the
     * cache.
     */
    private fun refreshNetwork(ignoreCache:Boolean = false){
        val activity: Activity = requireActivity()
        val API = RESTClient.API.GetJ15FeeSchedulesSearchOptions
        val swipeRefreshLayout: SwipeRefreshLayout? = this._swipeRefreshLayout
        if (ignoreCache == false) {
            val cachedResponse = SimpleRESTCache.getCachedResponseForAPI(API, RESTClient.selectedJurisdiction)
            // An empty string means no cached entry, so control falls through to the network path.
            if (cachedResponse.length > 0) {
                val response = Gson().fromJson(cachedResponse, GetJ15FeeSchedulesSearchOptionsResponse::class.java)
                _states = response.states.toTypedArray()
                _statesKeys = response.statesKeys.toTypedArray()
                _years = response.years.toTypedArray()
                _yearsKeys = response.yearsKeys.toTypedArray()

                // The spinner shows _states, and the listener maps the chosen position back into
                // _statesKeys; for example, picking row 2 stores _statesKeys[2].
                val adapterState = ArrayAdapter(this.requireActivity(), R.layout.simple_spinner_item, _states)
                adapterState.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                // view is null once the fragment's view is gone, and then the adapter and listener
                // are not set.
                this.view?.findViewById<Spinner>(R.id.state_spinner)?.adapter = adapterState
                this.view?.findViewById<Spinner>(R.id.state_spinner)?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                        // The first entry is the placeholder and selects nothing
                        _selectedState = if (position !== 0) _statesKeys[position] else ""
                        this@J15FeeSchedulesFragment.refresh()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }
                }

                val adapterYear = ArrayAdapter(this.requireActivity(), R.layout.simple_spinner_item, _years)
                adapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                // quarter_spinner lists the years; row 0 clears _selectedYear, as the placeholder
                // does for the state.
                this.view?.findViewById<Spinner>(R.id.quarter_spinner)?.adapter = adapterYear
                this.view?.findViewById<Spinner>(R.id.quarter_spinner)?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                        _selectedYear = if (position !== 0) _yearsKeys[position] else ""
                        this@J15FeeSchedulesFragment.refresh()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }
                }

                // Brings the search button's enabled state in line with the current selections
                // right after the spinners are rebuilt.
                this.refresh()

                // Ends the pull-to-refresh animation in case a pull started this load.
                _swipeRefreshLayout.isRefreshing = false

                return
            }
        }

        // When offline, the refresh animation is stopped and the no-connection alert is shown; no
        // request is sent.
        if (NetworkUtil.isNetworkConnected(activity) === false) {
            swipeRefreshLayout?.isRefreshing = false
            DialogUtil.displayAlertDialog(
                    activity,
                    R.string.app_name,
                    R.string.dialog_message_no_connection,
                    android.R.string.ok
            )
            return
        }

        // Input stays blocked until the reply callback calls enableUserInteraction, which it does
        // before branching on success or error.
        activity.disableUserInteraction()

        val progressBar: ProgressBar? = activity.findViewById<ProgressBar>(R.id.progress_bar)
        progressBar?.visibility = View.VISIBLE

        // The options request body holds only the Jurisdiction rawValue, serialised to JSON by
        // Gson.
        val requestParams:MutableMap<String,Any?> = mutableMapOf<String,Any?>()
        requestParams["Jurisdiction"] = RESTClient.selectedJurisdiction.rawValue

        // Both are fixed at null here, so a successful reply is always cached and every failure
        // ends in the alert dialog.
        val finalParams:Map<String,Any?>? = null
        val onFailure: ((String) -> Unit)? = null

        // RESTClient.baseURL is a format string; the API's rawValue is inserted into it to form
        // the endpoint.
        Fuel.post(RESTClient.baseURL.format(API.rawValue))
            .jsonBody(Gson().toJson(requestParams))
            .response { _, _, result ->
                activity.enableUserInteraction()

                val progressBar: ProgressBar? = activity.findViewById<ProgressBar>(R.id.progress_bar)
                progressBar?.visibility = View.GONE

                // fold takes the success lambda with the body bytes first and the transport-error
                // lambda second.
                result.fold({ bytes ->
                    val json = String(bytes, Charsets.UTF_8)
                    // The body is parsed loosely as a map only to read Diagnostics; a
                    // JsonSyntaxException becomes null instead of propagating.
                    val data: Map<String, Any>? = try { Gson().fromJson(json, object : TypeToken<Map<String, Any>>() {}.type) } catch (e: JsonSyntaxException) { null }
                    // Only a string Diagnostics field of exactly "OK" counts as success; a body
                    // that is not JSON gives "".
                    val diagnostics = data?.get("Diagnostics") as? String ?: ""

                    if (diagnostics == "OK") {
                        // The body is parsed a second time into the typed response only after
                        // Diagnostics is OK, and its four lists fill the parallel arrays.
                        val response = Gson().fromJson(json, GetJ15FeeSchedulesSearchOptionsResponse::class.java)
                        _states = response.states.toTypedArray()
                        _statesKeys = response.statesKeys.toTypedArray()
                        _years = response.years.toTypedArray()
                        _yearsKeys = response.yearsKeys.toTypedArray()

                        val adapterState = ArrayAdapter(activity, R.layout.simple_spinner_item, _states)
                        adapterState.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        this.view?.findViewById<Spinner>(R.id.state_spinner)?.adapter = adapterState
                        this.view?.findViewById<Spinner>(R.id.state_spinner)?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                                _selectedState = if (position !== 0) _statesKeys[position] else ""
                                this@J15FeeSchedulesFragment.refresh()
                            }

                            override fun onNothingSelected(parent: AdapterView<*>) {

                            }
                        }

                        val adapterYear = ArrayAdapter(activity, R.layout.simple_spinner_item, _years)
                        adapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        this.view?.findViewById<Spinner>(R.id.quarter_spinner)?.adapter = adapterYear
                        this.view?.findViewById<Spinner>(R.id.quarter_spinner)?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                                _selectedYear = if (position !== 0) _yearsKeys[position] else ""
                                this@J15FeeSchedulesFragment.refresh()
                            }

                            override fun onNothingSelected(parent: AdapterView<*>) {

                            }
                        }

                        this.refresh()

                        _swipeRefreshLayout.isRefreshing = false

                        if (finalParams == null){
                            // The raw JSON text is what gets cached, the same form the cache path
                            // above reads back with Gson.
                            SimpleRESTCache.cacheResponseForAPI(API, RESTClient.selectedJurisdiction, json)
                        }
                    } else {
                        // A reply whose Diagnostics is missing or not OK is reported with the same
                        // no-connection message as a network failure.
                        if (onFailure != null) {
                            onFailure(diagnostics)
                        } else {
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.isRefreshing = false
                            }

                            DialogUtil.displayAlertDialog(
                                    activity,
                                    R.string.app_name,
                                    R.string.dialog_message_no_connection,
                                    android.R.string.ok
                            )
                        }
                    }
                }, { error ->
                    Log.d("CGS", error.toString())

                    // Transport errors, such as no reply or an HTTP error status, are logged under
                    // the CGS tag and then handled like a non-OK reply.
                    if (onFailure != null) {
                        onFailure("")
                    } else {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.isRefreshing = false
                        }

                        DialogUtil.displayAlertDialog(
                                activity,
                                R.string.app_name,
                                R.string.dialog_message_no_connection,
                                android.R.string.ok
                        )
                    }
                })
            }
    }

    /**
     * Enables search only when both keys are non-empty. For example, a chosen state with the year
     * still on row 0 leaves the year as "" and the button disabled. Called from each spinner
     * listener and after the spinners are built.
     */
    fun refresh(){
        this._searchButton.isEnabled = this._selectedState.length > 0 && this._selectedYear.length > 0
    }

    /**
     * Fetches the fee schedule for the current selection and code, then opens the viewer with the
     * returned tableHTML.
     */
    private fun search(){
        val selectedState = this._selectedState
        val selectedYear = this._selectedYear
        // The code is sent as typed, including an empty string; only the state and year are
        // required.
        val code = this._codeEditText.text.toString()

        // Guards direct calls, although refresh already keeps the button disabled in this case.
        if (selectedState.length === 0 || selectedYear.length === 0){
            return
        }

        val activity: Activity = requireActivity()
        val API = RESTClient.API.GetJ15FeeSchedule
        // No refresh layout takes part in a search, so the failure branches only show the dialog.
        val swipeRefreshLayout: SwipeRefreshLayout? = null

        // These entries are merged after the Jurisdiction entry to form the request body.
        val finalParams: Map<String,Any?>? = mapOf(
                "Year" to selectedYear,
                "State" to selectedState,
                "HCPCSCode1" to code
        )

        if (finalParams == null){
            val cachedResponse = SimpleRESTCache.getCachedResponseForAPI(API, RESTClient.selectedJurisdiction);
            if (cachedResponse.length > 0) {
                val data = Gson().fromJson(cachedResponse, Map::class.java)

                val result = bundleOf(
                        "tableHTML" to (data["tableHTML"] as String)
                )
                findNavController().navigate(R.id.action_navigate_to_j15_fee_schedule_viewer, result)

                return
            }
        }

        // Unlike refreshNetwork, there is no refresh animation to stop when offline.
        if (NetworkUtil.isNetworkConnected(activity) === false) {
            DialogUtil.displayAlertDialog(
                    activity,
                    R.string.app_name,
                    R.string.dialog_message_no_connection,
                    android.R.string.ok
            )
            return
        }

        activity.disableUserInteraction()

        val progressBar: ProgressBar? = activity.findViewById<ProgressBar>(R.id.progress_bar)
        progressBar?.visibility = View.VISIBLE

        // The resulting body looks like Jurisdiction, Year, State and HCPCSCode1 as one JSON
        // object; putAll would overwrite any key of the same name.
        val requestParams:MutableMap<String,Any?> = mutableMapOf<String,Any?>()
        requestParams["Jurisdiction"] = RESTClient.selectedJurisdiction.rawValue
        if (finalParams != null) {
            requestParams.putAll(finalParams)
        }

        val onFailure: ((String) -> Unit)? = null

        Fuel.post(RESTClient.baseURL.format(API.rawValue))
            .jsonBody(Gson().toJson(requestParams))
            .response { _, _, result ->
                activity.enableUserInteraction()

                val progressBar: ProgressBar? = activity.findViewById<ProgressBar>(R.id.progress_bar)
                progressBar?.visibility = View.GONE
                // The screen was left while the request ran: there is nothing to show the reply on.
                if (!isAdded) return@response

                result.fold({ bytes ->
                    val json = String(bytes, Charsets.UTF_8)
                    val data: Map<String, Any>? = try { Gson().fromJson(json, object : TypeToken<Map<String, Any>>() {}.type) } catch (e: JsonSyntaxException) { null }
                    val diagnostics = data?.get("Diagnostics") as? String ?: ""

                    if (diagnostics == "OK") {
                        // The reply is read again as an untyped map, and tableHTML is cast to
                        // String for the bundle that the viewer destination reads.
                        val table = Gson().fromJson(json, Map::class.java)

                        val bundle = bundleOf(
                                "tableHTML" to (table["tableHTML"] as String)
                        )
                        // The isAdded check above is what keeps findNavController usable here,
                        // since the fragment is still attached.
                        findNavController().navigate(R.id.action_navigate_to_j15_fee_schedule_viewer, bundle)

                        if (finalParams == null){
                            SimpleRESTCache.cacheResponseForAPI(API, RESTClient.selectedJurisdiction, json)
                        }
                    } else {
                        // Non-OK Diagnostics get the no-connection alert, as in refreshNetwork.
                        if (onFailure != null) {
                            onFailure(diagnostics)
                        } else {
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.isRefreshing = false
                            }

                            DialogUtil.displayAlertDialog(
                                    activity,
                                    R.string.app_name,
                                    R.string.dialog_message_no_connection,
                                    android.R.string.ok
                            )
                        }
                    }
                }, { error ->
                    Log.d("CGS", error.toString())

                    // Transport errors are logged and then shown with the same alert.
                    if (onFailure != null) {
                        onFailure("")
                    } else {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.isRefreshing = false
                        }

                        DialogUtil.displayAlertDialog(
                                activity,
                                R.string.app_name,
                                R.string.dialog_message_no_connection,
                                android.R.string.ok
                        )
                    }
                })
            }
    }

    /**
     * The screen name reported through BaseFragment's firebaseScreenName hook.
     */
    override fun firebaseScreenName(): String = "Fee Schedule"
}
