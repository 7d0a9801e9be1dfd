/*
 * Drives a four-level cascading search form (category, HCPCS code, scenario, sub-scenario) and
 * submits the chosen IDs to the modifier lookup API. Option lists, chosen items, their spinner
 * positions and two priority flags live in DMEAMEViewModel, so a recreated view rebuilds its
 * spinners from memory instead of refetching. On the first view, or on pull to refresh, the
 * initial categories and codes come from a cached JSON response or a POST. Each spinner selection
 * stores its item and position in the view model, then posts a request for the dependent list and
 * hands the response to a callback object that is given this fragment. Every request body is JSON
 * carrying the selected jurisdiction plus whichever IDs that step needs.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.Category
import com.sydaria.android.cgsgomobile.api.GetDMEAMEInitialSearchOptionsResponse
import com.sydaria.android.cgsgomobile.api.HCPCS
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.api.Scenario
import com.sydaria.android.cgsgomobile.api.SubScenario
import com.sydaria.android.cgsgomobile.extensions.disableUserInteraction
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.util.DialogUtil
import com.sydaria.android.cgsgomobile.util.NetworkUtil
import com.sydaria.android.cgsgomobile.util.SimpleRESTCache
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson

/**
 * Hosts the form UI; all state that must outlive the view is kept in _viewModel, while the views
 * and listeners are rebuilt on each onViewCreated.
 */
class DMEAMEFragment : BaseFragment() {
    /**
     * Created on first access and scoped to this fragment through ViewModelProvider(this), so the
     * same instance survives configuration changes and keeps the lists and selections.
     */
    val _viewModel : DMEAMEViewModel by lazy {
        ViewModelProvider(this).get(DMEAMEViewModel::class.java)
    }

    /**
     * Each spinner and button is assigned in onViewCreated; touching one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _categorySpinner: Spinner
    private lateinit var _hcpcsCodeSpinner: Spinner
    private lateinit var _scenarioSpinner: Spinner
    private lateinit var _subScenarioSpinner: Spinner

    private lateinit var _submitButton: Button
    private lateinit var _resetButton: Button

    /**
     * Also read from the refreshNetwork closure, so it must be assigned before the first
     * refreshNetwork call, which onViewCreated ensures by setting it first.
     */
    lateinit var _swipeRefreshLayout: SwipeRefreshLayout

    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
        = inflater.inflate(R.layout.fragment_dme_ame, container, false /* attachToRoot */)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Init widgets
        _categorySpinner = view.findViewById(R.id.category_spinner)
        _hcpcsCodeSpinner = view.findViewById(R.id.hcpcs_spinner)
        _scenarioSpinner = view.findViewById(R.id.scenario_spinner)
        _subScenarioSpinner = view.findViewById(R.id.sub_scenario_spinner)

        _submitButton = view.findViewById(R.id.submit_button)
        _resetButton = view.findViewById(R.id.reset_button)

        // Listeners to event handlers
        _submitButton.setOnClickListener { submit() }
        _resetButton.setOnClickListener { reset() }

        // Pull to refresh
        _swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        // Pull to refresh passes ignoreCache = true, so the cached response is skipped and the
        // initial lists are always fetched again.
        _swipeRefreshLayout.setOnRefreshListener { refreshNetwork(true /* ignoreCache */) }

        // Refresh data
        if (_viewModel._isInitialized) {
            // Init spinners from memory
            initCategorySpinner()
            // The init variants are used here rather than the refresh ones, because
            // refreshHcpcsCodeSpinner and refreshScenariosSpinner overwrite the scenario and
            // sub-scenario lists and selections in the view model, which would throw away the
            // state being restored.
            initHcpcsCodeSpinner()
            initScenariosSpinner()
            initSubScenariosSpinner()

            // Update submit button
            refreshSubmitButton()
        } else {
            // Refresh from network
            refreshNetwork()
        }
    }

    /**
     * Reloads the initial option lists. Both arrays are first reset to a single hint entry, and
     * the response rows are appended after it, so the hint always sits at position 0; e.g. a
     * response with 3 categories gives 4 entries. _isInitialized becomes true only if at least one
     * category came back, so an empty response leads to another fetch on the next view creation.
     */
    private fun refreshNetwork(ignoreCache: Boolean = false) {
        // Set the initial values with "Select a..."
        _viewModel._initialCategories = arrayOf(Category(categoryName = getString(R.string.hint_select_a_category)))
        _viewModel._initialHcpcsCodes = arrayOf(HCPCS(HCPCSCode = getString(R.string.hint_select_a_hcpcs_code)))

        // API call
        val activity: Activity = requireActivity()
        // The jurisdiction selected in RESTClient both keys the cache lookup and goes into the
        // request body, so changing it changes which cached response is found.
        val api = RESTClient.API.GetDMEAMEInitialSearchOptions
        // Copied into a local so the callback gets the layout instance that exists at the time of
        // this call.
        val swipeRefreshLayout = _swipeRefreshLayout

        // Used by the cache path, so it clears the refresh indicator itself: a cached response
        // never reaches RefreshNetworkCallback, which does the same work for the network path.
        val handler: (GetDMEAMEInitialSearchOptionsResponse) -> Unit = { response ->
            _viewModel._initialCategories = _viewModel._initialCategories + response.categories.toTypedArray()
            _viewModel._initialHcpcsCodes = _viewModel._initialHcpcsCodes + response.HCPCSs.toTypedArray()
            reset()
            _viewModel._isInitialized = response.categories.isNotEmpty()
            _swipeRefreshLayout.isRefreshing = false
        }

        // Try the cache if requested
        val cachedJson = if (!ignoreCache) SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction) else ""
        // A hit is parsed with Gson and handled synchronously on this thread. An empty string,
        // which is also what ignoreCache forces, falls through to the offline check or the network
        // path.
        if (cachedJson.isNotEmpty()) {
            handler(Gson().fromJson(cachedJson, GetDMEAMEInitialSearchOptionsResponse::class.java))
        } else if (!NetworkUtil.isNetworkConnected(activity)) {
            // Offline: the view model now holds only the hint entries, and _isInitialized is left
            // unchanged.
            swipeRefreshLayout.isRefreshing = false
            DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
        } else {
            // Input is blocked and the progress bar is shown before the request is sent; the
            // activity is passed to the callback. The safe call lets a layout without a
            // progress_bar skip that step.
            activity.disableUserInteraction()
            activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

            val parameters = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
            // baseURL is a format string; the API's rawValue is substituted into it to form the
            // endpoint URL.
            val request = Fuel.post(String.format(RESTClient.baseURL, api.rawValue))
            request.jsonBody(Gson().toJson(parameters))
            request.response(RefreshNetworkCallback(activity, null, api, null, swipeRefreshLayout, this))
        }
    }

    /**
     * Posts every selected ID to the modifier data endpoint. A level with no selection sends an
     * empty string. For example, category 12 with no sub-scenario sends CategoryID "12" and
     * SubScenarioID "".
     */
    private fun submit() {
        // Get selected IDs
        val categoryID = _viewModel._selectedCategory?.categoryID?.toString() ?: ""
        val hcpcsID = _viewModel._selectedHCPCS?.HCPCSID?.toString() ?: ""
        val scenarioID = _viewModel._selectedScenario?.scenarioID?.toString() ?: ""
        val subScenarioID = _viewModel._selectedSubScenario?.subScenarioID?.toString() ?: ""

        // API call
        val activity: Activity = requireActivity()
        val api = RESTClient.API.GetDMEAMEHCPCSModifierDataList
        // Passed to the result handler by itself, without the Jurisdiction entry that is merged
        // into the request body below.
        val params: Map<String, String>? = mapOf("CategoryID" to categoryID, "HCPCSID" to hcpcsID, "ScenarioID" to scenarioID, "SubScenarioID" to subScenarioID)

        // When offline, only the alert is shown and nothing is posted; selections stay as they
        // were.
        if (!NetworkUtil.isNetworkConnected(activity)) {
            DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
        } else {
            activity.disableUserInteraction()
            activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

            val parameters = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
            if (params != null) {
                parameters.putAll(params)
            }
            val request = Fuel.post(String.format(RESTClient.baseURL, api.rawValue))
            request.jsonBody(Gson().toJson(parameters))
            request.response(DMEAMESubmitResultHandler(activity, params, api, null, null, this))
        }
    }

    /**
     * Clears the view model first, so that each spinner below is rebuilt from the cleared data.
     * The order is top-down, and refreshHcpcsCodeSpinner also rebuilds the scenario and
     * sub-scenario spinners, so those are rebuilt more than once.
     */
    fun reset() {
        _viewModel.reset(requireContext())
        refreshCategorySpinner()
        refreshHcpcsCodeSpinner()
        refreshScenariosSpinner()
        refreshSubScenariosSpinner()
        refreshSubmitButton()
    }

    /**
     * The view model alone decides whether submitting is allowed, so this must be called after any
     * change to the selections.
     */
    fun refreshSubmitButton() {
        _submitButton.isEnabled = _viewModel.shouldEnableSubmitButton()
    }

    /**
     * Binds the adapter straight to the view model's category array, so a changed array only shows
     * up after this runs again.
     */
    private fun initCategorySpinner() {
        val categoryArrayAdapter = ArrayAdapter(requireActivity(), R.layout.multiline_spinner_item, _viewModel._categories)
        categoryArrayAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item)
        _categorySpinner.adapter = categoryArrayAdapter
        _categorySpinner.onItemSelectedListener = null // Prevent responses from setSelection below

        // The stored position must be a valid index into _categories; 0 is the hint entry.
        _categorySpinner.setSelection(_viewModel._selectedCategoryPosition, false /* animate */)

        // If a code is already chosen and the category does not drive the cascade, only the
        // scenarios for the pair are fetched. Otherwise the category takes priority and the code
        // list is reloaded for it. For example, picking a category first sends an empty hcpcsID,
        // so the else branch sets _isCategoryPriority; from then on every category change reloads
        // the codes, even after a code is picked.
        _categorySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, categoryPosition: Int, id: Long) {
                _viewModel._selectedCategoryPosition = categoryPosition
                _viewModel._selectedCategory = _categorySpinner.adapter.getItem(categoryPosition) as Category
                val categoryID = _viewModel._selectedCategory?.categoryID?.toString() ?: ""
                val hcpcsID = _viewModel._selectedHCPCS?.HCPCSID?.toString() ?: ""

                // If we already have a HCPCSID & no priority, we need the list of scenarios
                if (hcpcsID.isNotEmpty() && !_viewModel._isCategoryPriority) {
                    // API call
                    val activity: Activity = requireActivity()
                    val api = RESTClient.API.GetDMEAMEScenarioListByHCPCSandCategory
                    val params: Map<String, String>? = mapOf("CategoryID" to categoryID, "HCPCSID" to hcpcsID)

                    if (!NetworkUtil.isNetworkConnected(activity)) {
                        DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
                    } else {
                        activity.disableUserInteraction()
                        activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

                        val parameters = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
                        if (params != null) {
                            parameters.putAll(params)
                        }
                        val request = Fuel.post(String.format(RESTClient.baseURL, api.rawValue))
                        request.jsonBody(Gson().toJson(parameters))
                        // this@DMEAMEFragment is needed because a plain this inside the anonymous
                        // listener would be the listener object.
                        request.response(ScenarioListRequestHandler(activity, params, api, null, null, this@DMEAMEFragment))
                    }
                } else {
                    // If we get here, we're prioritizing CategoryID so it cascades onto the Scenario selection
                    _viewModel._isCategoryPriority = true

                    // API call
                    val activity: Activity = requireActivity()
                    val api = RESTClient.API.GetDMEAMEHCPCSListByCategoryId
                    val params: Map<String, String>? = mapOf("CategoryID" to categoryID)

                    if (!NetworkUtil.isNetworkConnected(activity)) {
                        DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
                    } else {
                        activity.disableUserInteraction()
                        activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

                        val parameters = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
                        if (params != null) {
                            parameters.putAll(params)
                        }
                        val request = Fuel.post(String.format(RESTClient.baseURL, api.rawValue))
                        request.jsonBody(Gson().toJson(parameters))
                        request.response(HcpcsListRequestHandler(activity, params, api, null, null, this@DMEAMEFragment))
                    }
                }
            }

            // The view model keeps the previous selection when nothing is selected.
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // TODO what should we do here?
            }
        }
    }
    /**
     * Unlike the HCPCS and scenario refresh methods, this clears nothing further down; it only
     * rebinds the spinner to the current category array.
     */
    fun refreshCategorySpinner() {
        initCategorySpinner()
    }

    private fun initHcpcsCodeSpinner() {
        val hcpcsCodeArrayAdapter = ArrayAdapter(requireActivity(), R.layout.multiline_spinner_item, _viewModel._hcpcsCodes)
        hcpcsCodeArrayAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item)
        _hcpcsCodeSpinner.adapter = hcpcsCodeArrayAdapter
        _hcpcsCodeSpinner.onItemSelectedListener = null // Prevent responses from setSelection below

        _hcpcsCodeSpinner.setSelection(_viewModel._selectedHCPCSPosition, false /* animate */)

        _hcpcsCodeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Up to two requests may be sent. The category list is reloaded when no category is
            // set or the code drives the cascade, and the scenario list is always requested. For
            // example, with no category chosen, picking code 7 sets _isHCPCSPriority, clears the
            // category, asks for the categories of code 7, then asks for the scenarios with
            // CategoryID "" and HCPCSID "7". Each request is handled by its own callback, and the
            // code here does not wait for one before sending the other.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, hcpcsCodePosition: Int, id: Long) {
                _viewModel._selectedHCPCSPosition = hcpcsCodePosition
                _viewModel._selectedHCPCS = _hcpcsCodeSpinner.adapter.getItem(hcpcsCodePosition) as HCPCS
                // A var, because the priority branch replaces it with an empty string before the
                // scenario request is built.
                var categoryID = _viewModel._selectedCategory?.categoryID?.toString() ?: ""
                val hcpcsID = _viewModel._selectedHCPCS?.HCPCSID?.toString() ?: ""

                // Without a CategoryID or with HCPCS priority, we need the list of categories
                if (categoryID.isEmpty() || _viewModel._isHCPCSPriority) {
                    // If we get here, we're prioritizing HCPCSID so it cascades onto the Scenario selection
                    _viewModel._isHCPCSPriority = true
                    // The categories are reloaded for this code, so one picked for another code no
                    // longer applies, and the scenarios below are asked for without it.
                    _viewModel._selectedCategory = null
                    _viewModel._selectedCategoryPosition = 0
                    categoryID = ""

                    // API call
                    val activity: Activity = requireActivity()
                    val api = RESTClient.API.GetDMEAMECategoryListByHCPCSId
                    val params: Map<String, String>? = mapOf("HCPCSID" to hcpcsID)

                    if (!NetworkUtil.isNetworkConnected(activity)) {
                        DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
                    } else {
                        activity.disableUserInteraction()
                        activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

                        val parameters = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
                        if (params != null) {
                            parameters.putAll(params)
                        }
                        val request = Fuel.post(String.format(RESTClient.baseURL, api.rawValue))
                        request.jsonBody(Gson().toJson(parameters))
                        request.response(CategoryListRequestHandler(activity, params, api, null, null, this@DMEAMEFragment))
                    }
                }

                // API call
                val activity: Activity = requireActivity()
                val api = RESTClient.API.GetDMEAMEScenarioListByHCPCSandCategory
                val params: Map<String, String>? = mapOf("CategoryID" to categoryID, "HCPCSID" to hcpcsID)

                if (!NetworkUtil.isNetworkConnected(activity)) {
                    DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
                } else {
                    activity.disableUserInteraction()
                    activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

                    val parameters = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
                    if (params != null) {
                        parameters.putAll(params)
                    }
                    val request = Fuel.post(String.format(RESTClient.baseURL, api.rawValue))
                    request.jsonBody(Gson().toJson(parameters))
                    // Sent whether or not the category request above went out, so after a code
                    // change the scenarios are always fetched.
                    request.response(HcpcsCodeSpinnerCallback(activity, params, api, null, null, this@DMEAMEFragment))
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // TODO what should we do here?
            }
        }
    }

    /**
     * Resets the scenario list to the hint alone and clears the scenario selection, then rebuilds
     * that spinner, which also clears the sub-scenarios. The HCPCS list and selection are kept,
     * and the HCPCS spinner is rebound last. getString needs the fragment to be attached.
     */
    fun refreshHcpcsCodeSpinner() {
        // Some underlying aspects that rely on the viewmodel refresh must be reset here also
        _viewModel._scenarios = arrayOf(Scenario(scenarioName = getString(R.string.hint_select_a_scenario)))
        _viewModel._selectedScenarioPosition = 0
        _viewModel._selectedScenario = null
        refreshScenariosSpinner()

        initHcpcsCodeSpinner()
    }

    private fun initScenariosSpinner() {
        val scenarioArrayAdapter = ArrayAdapter(requireActivity(), R.layout.multiline_spinner_item, _viewModel._scenarios)
        scenarioArrayAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item)
        // Enabled only when the list holds more than the hint. For example, hint plus 2 scenarios
        // gives size 3 and an enabled spinner; the hint alone gives size 1 and a disabled one.
        _scenarioSpinner.isEnabled = _viewModel._scenarios.size > 1
        _scenarioSpinner.adapter = scenarioArrayAdapter
        _scenarioSpinner.onItemSelectedListener = null // Prevent responses from setSelection below

        _scenarioSpinner.setSelection(_viewModel._selectedScenarioPosition, false /* animate */)

        _scenarioSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Every selection posts a sub-scenario request with all three IDs; this listener makes
            // no check on the position chosen.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, scenarioPosition: Int, id: Long) {
                _viewModel._selectedScenarioPosition = scenarioPosition
                _viewModel._selectedScenario = _scenarioSpinner.adapter.getItem(scenarioPosition) as Scenario
                val categoryID = _viewModel._selectedCategory?.categoryID?.toString() ?: ""
                val hcpcsID = _viewModel._selectedHCPCS?.HCPCSID?.toString() ?: ""
                val scenarioID = _viewModel._selectedScenario?.scenarioID?.toString() ?: ""

                // API call
                val activity: Activity = requireActivity()
                // Missing category or code IDs are sent as empty strings, the same as in submit.
                val api = RESTClient.API.GetDMEAMESubScenarioListById
                val params: Map<String, String>? = mapOf("CategoryID" to categoryID, "HCPCSID" to hcpcsID, "ScenarioID" to scenarioID)

                if (!NetworkUtil.isNetworkConnected(activity)) {
                    DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
                } else {
                    activity.disableUserInteraction()
                    activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

                    val parameters = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
                    if (params != null) {
                        parameters.putAll(params)
                    }
                    val request = Fuel.post(String.format(RESTClient.baseURL, api.rawValue))
                    request.jsonBody(Gson().toJson(parameters))
                    request.response(ScenarioSpinnerCallback(activity, params, api, null, null, this@DMEAMEFragment))
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // TODO what should we do here?
            }
        }
    }

    /**
     * Clears the sub-scenario list to the hint and resets its selection before rebinding the
     * scenario spinner to the current _scenarios array.
     */
    fun refreshScenariosSpinner() {
        // Some underlying aspects that rely on the viewmodel refresh must be reset here also
        _viewModel._subScenarios = arrayOf(SubScenario(subScenarioName = getString(R.string.hint_select_a_subscenario)))
        _viewModel._selectedSubScenarioPosition = 0
        _viewModel._selectedSubScenario = null
        refreshSubScenariosSpinner()

        initScenariosSpinner()
    }

    private fun initSubScenariosSpinner() {
        val subScenarioArrayAdapter = ArrayAdapter(requireActivity(), R.layout.multiline_spinner_item, _viewModel._subScenarios)
        subScenarioArrayAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item)
        // Same rule as the scenario spinner: it is disabled while only the hint entry is present.
        _subScenarioSpinner.isEnabled = _viewModel._subScenarios.size > 1
        _subScenarioSpinner.adapter = subScenarioArrayAdapter
        _subScenarioSpinner.onItemSelectedListener = null // Prevent responses from setSelection below

        _subScenarioSpinner.setSelection(_viewModel._selectedSubScenarioPosition, false /* animate */)

        _subScenarioSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The last level of the cascade, so a selection here only records the item and its
            // position and sends no request.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, subScenarioPosition: Int, id: Long) {
                _viewModel._selectedSubScenarioPosition = subScenarioPosition
                _viewModel._selectedSubScenario = _subScenarioSpinner.adapter.getItem(subScenarioPosition) as SubScenario
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // TODO what should we do here?
            }
        }
    }

    /**
     * Only rebinds, because nothing depends on a sub-scenario choice.
     */
    fun refreshSubScenariosSpinner() {
        initSubScenariosSpinner()
    }

    /**
     * Fixed screen name returned through the BaseFragment hook for this screen.
     */
    override fun firebaseScreenName(): String = "Advanced Modifier Engine"
}
