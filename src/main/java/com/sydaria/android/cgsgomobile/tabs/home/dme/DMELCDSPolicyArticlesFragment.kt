/*
 * Shows a searchable list of DME LCDs and policy articles for the selected jurisdiction, taken
 * either from a cached reply or from a JSON POST to the GetDMELCDTable endpoint. onViewCreated
 * sets up the search box and swipe-to-refresh, then calls refreshNetwork. Each load builds a fresh
 * adapter and attaches it to the RecyclerView. Search text only reaches that adapter's filter once
 * it exists. Pull-to-refresh skips the cache, and every reply whose Diagnostics is "OK" is written
 * back to SimpleRESTCache under the API and jurisdiction.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetDMELCDTableResponse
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

class DMELCDSPolicyArticlesFragment : BaseFragment() {
    private lateinit var _listView: RecyclerView
    /**
     * Replaced by a new instance on every successful load, so the search listener must check
     * isInitialized before touching it.
     */
    private lateinit var _adapter: DMELCDsFragmentAdapter
    private lateinit var _swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dme_lcds_policy_articles, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        _listView = view.findViewById<RecyclerView>(R.id.list)

        val searchView = view.findViewById<SearchView>(R.id.searchview)
        val txtSearch = searchView.findViewById<TextView>(R.id.search_src_text)
        txtSearch.typeface = Fonts.bryantProRegular;
        val searchIcon: ImageView = searchView.findViewById(R.id.search_button)
        searchIcon.setImageResource(R.drawable.ic_search);
        searchView.setSubmitButtonEnabled(false)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit to the SearchView's default handling; filtering
            // already happens on each text change.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Until the table has loaded there is nothing to filter.
                if (!::_adapter.isInitialized) return true
                // An empty query first restores the full list, and the filter then still runs with
                // that empty or null text.
                if (StringUtil.isNullOrEmpty(newText)) {
                    _adapter.resetData()
                    _adapter.notifyDataSetChanged()
                }

                _adapter.filter.filter(newText)
                return true
            }

        })

        // Swipe to Refresh
        _swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // Passing true forces a network request even when a cached reply exists.
        _swipeRefreshLayout.setOnRefreshListener { refreshNetwork(true) }

        refreshNetwork()
    }

    /**
     * Loads the table in a set order: the cache unless ignoreCache is set, then a network check,
     * then the POST whose callback fills the list and alerts on any failure.
     */
    private fun refreshNetwork(ignoreCache: Boolean = false) {
        val ctx: Activity = this.requireActivity()
        val api = RESTClient.API.GetDMELCDTable

        // Sent as the JSON body, for example {"Jurisdiction": <rawValue>}, where the value comes
        // from the currently selected jurisdiction.
        val params: Map<String, String> = mutableMapOf(
                "Jurisdiction" to RESTClient.selectedJurisdiction.rawValue
        )

        if (!ignoreCache) {
            // Read from cache if not ignoring
            val cachedData = SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)
            // An empty cached string counts as a miss and falls through to the network path.
            if (cachedData.length > 0) {
                val response: GetDMELCDTableResponse? = Gson().fromJson(cachedData, GetDMELCDTableResponse::class.java)
                _adapter = DMELCDsFragmentAdapter(requireActivity(), findNavController(), response!!.lcds)
                _listView.setHasFixedSize(true)

                val dividerItemDecoration = DividerItemDecoration(_listView.context, DividerItemDecoration.VERTICAL)
                dividerItemDecoration.setDrawable(ContextCompat.getDrawable(_listView.context, R.drawable.custom_divider)!!)
                // The list gets its divider once, whatever the number of loads.
                if (_listView.itemDecorationCount == 0) _listView.addItemDecoration(dividerItemDecoration)
                _listView.adapter = _adapter
                // The cache path ends here without a request, so the spinner is cleared and no
                // alert is shown.
                _swipeRefreshLayout.isRefreshing = false
                return
            }
        }

        // Offline is checked before user interaction is disabled, so this early return leaves
        // nothing to restore.
        if (!NetworkUtil.isNetworkConnected(ctx)) {
            _swipeRefreshLayout.isRefreshing = false
            DialogUtil.displayAlertDialog(ctx, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
            return
        }

        // Interaction stays off until the response callback turns it back on, which that callback
        // does first on every path.
        ctx.disableUserInteraction()
        val progressBar = ctx.findViewById<ProgressBar>(R.id.progress_bar)
        progressBar?.visibility = ProgressBar.VISIBLE

        // baseURL is used as a format string, and the API's raw value is substituted into it to
        // build the endpoint path.
        val path = String.format(RESTClient.baseURL, api.rawValue)
        Fuel.post(path)
                .jsonBody(Gson().toJson(params))
                .response { request, response, result ->
                    ctx.enableUserInteraction()
                    // The bar is looked up again by id inside the callback, so the callback does
                    // not depend on the earlier local.
                    val progressBar = ctx.findViewById<ProgressBar>(R.id.progress_bar)
                    progressBar?.visibility = ProgressBar.GONE
                    // The screen was left while the request ran: there is nothing to show the reply on.
                    if (!isAdded) return@response

                    // Fuel's result splits into body bytes and an error; a non-null error means
                    // the request itself failed.
                    val (responseData, error) = result
                    var success = false
                    var message = ""
                    if (error == null) {
                        // Success
                        val jsonString = String(responseData!!)
                        // The reply is first parsed loosely into a map only to read Diagnostics;
                        // malformed JSON yields a null map and an empty message.
                        val map = try { Gson().fromJson<Map<String, Any?>>(jsonString, object : TypeToken<Map<String, Any?>>(){}.type) } catch (e: JsonSyntaxException) { null }
                        message = map?.get("Diagnostics") as? String ?: ""
                        // Only an exact "OK" counts as success; any other Diagnostics value, like
                        // a body that is not JSON or a transport error, ends in the no-connection
                        // alert below.
                        success = "OK" == message
                        if (success) {
                            // Only after the "OK" check is the same text parsed again into the
                            // typed response whose lcds feed the adapter.
                            val response: GetDMELCDTableResponse? = Gson().fromJson(jsonString, GetDMELCDTableResponse::class.java)
                            _adapter = DMELCDsFragmentAdapter(requireActivity(), findNavController(), response!!.lcds)
                            _listView.setHasFixedSize(true)

                            val dividerItemDecoration = DividerItemDecoration(_listView.context, DividerItemDecoration.VERTICAL)
                            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(_listView.context, R.drawable.custom_divider)!!)
                            if (_listView.itemDecorationCount == 0) _listView.addItemDecoration(dividerItemDecoration)
                            _listView.adapter = _adapter

                            // Tell SwipeRefreshLayout that the refresh has completed
                            _swipeRefreshLayout.isRefreshing = false

                            // Only successful replies are stored, so a later load without
                            // ignoreCache shows this list without a request.
                            SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, jsonString)
                        }
                    } else {
                        // Failure
                        Log.d("MobileApp", error.toString())
                    }

                    // Both a transport error and a non-"OK" Diagnostics end here, stopping the
                    // spinner and showing the no-connection alert.
                    if (!success) {
                        _swipeRefreshLayout.isRefreshing = false
                        DialogUtil.displayAlertDialog(ctx, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
                    }
                }
    }

    /**
     * Gives BaseFragment the screen name for this fragment.
     */
    override fun firebaseScreenName(): String = "LCDs/Policy Articles"
}
