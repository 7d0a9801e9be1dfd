/*
 * Shows the disaster resources for the selected jurisdiction in a RecyclerView, filled from a
 * cached response when one exists or else from a POST request. onViewCreated sets the jurisdiction
 * label, wires pull-to-refresh to a reload that bypasses the cache, and starts the first load.
 * refreshNetwork checks the cache, then connectivity, then blocks user interaction and shows the
 * activity's progress bar until the Fuel callback restores both. A response whose Diagnostics is
 * OK replaces the adapter and is stored in SimpleRESTCache under the same API and jurisdiction.
 */
package com.sydaria.android.cgsgomobile.tabs.home

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetDisasterResourcesResponse
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.extensions.disableUserInteraction
import com.sydaria.android.cgsgomobile.extensions.enableUserInteraction
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.util.DialogUtil
import com.sydaria.android.cgsgomobile.util.NetworkUtil
import com.sydaria.android.cgsgomobile.util.SimpleRESTCache
import com.sydaria.android.cgsgomobile.util.StringUtil
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

class DisasterResourcesFragment : BaseFragment() {
    private lateinit var _swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Never updated in place; each successful load builds a new adapter and assigns it to the
     * list.
     */
    private var _adapter: DisasterResourcesAdapter? = null

    override fun firebaseScreenName() = "Disaster Resources"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_disaster_resources, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.text).text = StringUtil.stringForJurisdiction(RESTClient.selectedJurisdiction)
        _swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        // Pulling passes true so the fetch skips the cache, while the initial load below uses the
        // default false.
        _swipeRefreshLayout.setOnRefreshListener { refreshNetwork(true) }
        refreshNetwork()
    }

    private fun refreshNetwork(ignoreCache: Boolean = false) {
        val activity = requireActivity()

        val refreshLayout = _swipeRefreshLayout
        val api = RESTClient.API.GetDisasterResources
        if (!ignoreCache) {
            val cachedResponse = SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)
            // A non-empty cached body is bound directly, with no Diagnostics check, since only OK
            // responses are ever written to the cache.
            if (cachedResponse.isNotEmpty()) {
                val response = Gson().fromJson(cachedResponse, GetDisasterResourcesResponse::class.java)
                _adapter = DisasterResourcesAdapter(response.disasterResources)
                // The null-safe lookup skips binding when the fragment currently has no view.
                view?.findViewById<RecyclerView>(R.id.list)?.let {
                    it.setHasFixedSize(false)
                    it.adapter = _adapter
                }
                refreshLayout.isRefreshing = false
                // Returning here means a cached entry stops any network request until the user
                // pulls to refresh.
                return
            }
        }

        // Offline: the spinner is stopped and the dialog shown without attempting the request.
        if (!NetworkUtil.isNetworkConnected(activity)) {
            refreshLayout.isRefreshing = false
            DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
            return
        }
        // Interaction stays disabled until the first statement of the response callback, which
        // re-enables it whatever the outcome.
        activity.disableUserInteraction()
        activity.findViewById<ProgressBar>(R.id.progress_bar)?.let { it.visibility = View.VISIBLE }

        // Request body parameters
        val parameters = mutableMapOf<String, String>()
        // Yields a body of the form {"Jurisdiction": rawValue}.
        parameters["Jurisdiction"] = RESTClient.selectedJurisdiction.rawValue

        // baseURL is a format string, and the API's rawValue fills its placeholder.
        val url = String.format(RESTClient.baseURL, api.rawValue)

        Fuel.post(url)
            .jsonBody(Gson().toJson(parameters))
            .response { _, _, result ->
                activity.enableUserInteraction()
                activity.findViewById<ProgressBar>(R.id.progress_bar)?.let { it.visibility = View.GONE }

                var success = false
                var reason = ""
                val (data, error) = result

                // Success requires both a transport result without error and a "Diagnostics" value
                // of exactly "OK". Every other outcome, a body that is not JSON included, ends in the
                // no-connection dialog below.
                if (error == null) {
                    // With no transport error, the data is asserted to be present.
                    val response = String(data!!, Charsets.UTF_8)
                    // Parsing into a generic map first reads Diagnostics without needing the full
                    // response shape; malformed JSON becomes a null map, so reason stays empty and
                    // the load fails.
                    val map: Map<String, Any>? = try { Gson().fromJson(response, object : TypeToken<Map<String, Any>>() {}.type) } catch (e: JsonSyntaxException) { null }
                    // A missing or non-string Diagnostics value also becomes an empty string.
                    reason = map?.get("Diagnostics") as? String ?: ""
                    success = "OK" == reason
                    if (success) {
                        // Parse GetDisasterResourcesResponse object
                        val disasterResourcesResponse: GetDisasterResourcesResponse = Gson().fromJson(response, GetDisasterResourcesResponse::class.java)

                        // Update list
                        _adapter = DisasterResourcesAdapter(disasterResourcesResponse.disasterResources)
                        view?.findViewById<RecyclerView>(R.id.list)?.let {
                            it.setHasFixedSize(false)
                            it.adapter = _adapter
                        }
                        // The response is cached only after the list has been rebound.
                        _swipeRefreshLayout.isRefreshing = false

                        // Cache response
                        SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, response)
                    }
                } else {
                    // The error is only logged; success stays false, so the dialog below is still
                    // shown.
                    Log.d("AppLog", error.toString())
                }

                if (!success) {
                    // Present an error dialog
                    refreshLayout.isRefreshing = false
                    DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
                }
            }
    }
}
