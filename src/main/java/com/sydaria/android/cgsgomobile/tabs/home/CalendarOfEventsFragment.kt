/*
 * Shows the calendar of events for RESTClient.selectedJurisdiction in a swipe-to-refresh list. The
 * first load uses the SimpleRESTCache entry when one exists; otherwise, and always on
 * pull-to-refresh, it POSTs the jurisdiction to the calendar API with Fuel. A reply counts as a
 * success only when its Diagnostics field equals "OK". On success it is parsed into a new
 * CalendarOfEventsAdapter, set on the list and stored raw in the cache. The options-menu item
 * forwards to the adapter's bulk expand toggle and mirrors its expandAll state in the item's
 * title.
 */
package com.sydaria.android.cgsgomobile.tabs.home

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetCalendarOfEventsResponse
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

class CalendarOfEventsFragment : BaseFragment() {

    /**
     * Null until the first load finishes, so the menu's ?. calls do nothing before data arrives.
     */
    private var _adapter: CalendarOfEventsAdapter? = null
    /**
     * Assigned in onViewCreated, so refreshNetwork must not run before that point.
     */
    private lateinit var _swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_calendar_of_events, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_expand_collapse -> {
                _adapter?.toggleExpandCollapseAll()
                // "-" means all rows are expanded; with no adapter the comparison is false, so the
                // title falls back to "+".
                item.title = if (_adapter?.expandAll == true) "-" else "+"
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_calendar_of_events, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.text).text =
            StringUtil.stringForJurisdiction(RESTClient.selectedJurisdiction)

        _swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        _swipeRefreshLayout.setOnRefreshListener {
            // Passing true bypasses the cache, so a pull always goes to the network.
            this.refreshNetwork(true)
        }

        // The first load accepts cached data, so no request is made when a cached body exists.
        refreshNetwork()
    }

    private fun refreshNetwork(ignoreCache: Boolean = false) {
        val activity = requireActivity()
        val api = RESTClient.API.GetCalendarOfEvents
        val swipeRefreshLayout = _swipeRefreshLayout

        // Use the cached response when one is available
        if (!ignoreCache) {
            val cachedResponse = SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)
            // An empty string is treated as no cached entry.
            if (cachedResponse.isNotEmpty()) {
                val calendarOfEvents = Gson().fromJson(cachedResponse, GetCalendarOfEventsResponse::class.java)
                _adapter = CalendarOfEventsAdapter(requireActivity(), calendarOfEvents.calendarEvents)
                view?.findViewById<RecyclerView>(R.id.list)?.apply {
                    setHasFixedSize(false)
                    adapter = _adapter
                }
                _swipeRefreshLayout.isRefreshing = false
                return
            }
        }

        // When offline, the spinner is stopped and a dialog is shown, and whatever list is already
        // displayed stays in place.
        if (!NetworkUtil.isNetworkConnected(activity)) {
            swipeRefreshLayout.isRefreshing = false
            DialogUtil.displayAlertDialog(
                activity, R.string.app_name,
                R.string.dialog_message_no_connection, android.R.string.ok
            )
            return
        }

        // Input stays blocked and the progress bar stays visible until the response callback
        // undoes both, which it does first, before any branching.
        activity.disableUserInteraction()
        activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

        // The request body is a single-key JSON object, {"Jurisdiction": rawValue}.
        val parameters = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
        // baseURL is a format string, and its placeholder receives the endpoint's rawValue.
        val url = String.format(RESTClient.baseURL, api.rawValue)
        Fuel.post(url)
            .jsonBody(Gson().toJson(parameters))
            .response { _, _, result ->
                activity.enableUserInteraction()
                activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE

                // A null error means the HTTP call succeeded and data holds the response body.
                val (data, error) = result
                val diagnostics: String
                val succeeded: Boolean
                if (error == null) {
                    val json = String(data!!, Charsets.UTF_8)
                    // The first parse is only a generic map, used to read Diagnostics. The typed
                    // parse happens only after success is confirmed. A body that is not JSON fails.
                    val response: Map<String, Any>? =
                        try { Gson().fromJson(json, object : TypeToken<Map<String, Any>>() {}.type) } catch (e: JsonSyntaxException) { null }
                    // A missing or non-string Diagnostics field, or a body Gson cannot parse,
                    // yields "", which counts as failure.
                    diagnostics = response?.get("Diagnostics") as? String ?: ""
                    succeeded = "OK" == diagnostics
                    if (succeeded) {
                        val calendarOfEvents = Gson().fromJson(json, GetCalendarOfEventsResponse::class.java)
                        _adapter = CalendarOfEventsAdapter(activity, calendarOfEvents.calendarEvents)
                        // The new rows start collapsed, so the menu's "+" is set again.
                        activity.invalidateOptionsMenu()
                        // view is null if the fragment's view was destroyed before the reply, and
                        // then the list update is skipped.
                        view?.findViewById<RecyclerView>(R.id.list)?.apply {
                            setHasFixedSize(false)
                            adapter = _adapter
                        }
                        _swipeRefreshLayout.isRefreshing = false
                        // The body is cached only after success, so a failed reply never replaces
                        // a good cached response.
                        SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, json)
                    }
                } else {
                    // Transport and HTTP errors are only logged under the "CGS" tag and then
                    // treated as an ordinary failure.
                    Log.d("CGS", error.toString())
                    diagnostics = ""
                    succeeded = false
                }

                // Every failure path ends with the same no-connection dialog, and the previous
                // adapter, if any, keeps showing.
                if (!succeeded) {
                    swipeRefreshLayout.isRefreshing = false
                    DialogUtil.displayAlertDialog(
                        activity, R.string.app_name,
                        R.string.dialog_message_no_connection, android.R.string.ok
                    )
                }
            }
    }

    /**
     * Returns a fixed name for this screen, the same for every jurisdiction.
     */
    override fun firebaseScreenName(): String = "Calendar of Events"
}
