/*
 * Shows the selected jurisdiction's contact list, taken from SimpleRESTCache when a stored body
 * exists and otherwise from a POST to the GetContactInfo endpoint. onViewCreated binds the views
 * and then calls refreshNetwork with the cache allowed. A swipe-to-refresh calls it with
 * ignoreCache true, so the cache is skipped and a fresh request is made. On a response whose
 * "Diagnostics" is "OK", the "contacts" array goes to ContactsAdapter and the raw body is cached
 * for the next load. While the request runs, the activity's user interaction is disabled and its
 * progress bar is shown; the callback undoes both before handling the result.
 */
package com.sydaria.android.cgsgomobile.tabs.home

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.sydaria.android.cgsgomobile.R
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
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken

class ContactFragment : BaseFragment() {


    /**
     * Both views are assigned in onViewCreated, and refreshNetwork reads them, so it must not run
     * before the view exists.
     */
    lateinit var _swipeRefreshLayout: SwipeRefreshLayout
    lateinit var _list: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag, onCreateOptionsMenu below is never called and the home menu is not
        // inflated.
        this.setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_home, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_contact, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The same selectedJurisdiction value also keys the cache lookup and fills the request
        // body, so the label, cached data and request all refer to one jurisdiction.
        view.findViewById<TextView>(R.id.text).text = StringUtil.stringForJurisdiction(RESTClient.selectedJurisdiction)
        _swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        _list = view.findViewById(R.id.list)

        _swipeRefreshLayout.setOnRefreshListener {
            refreshNetwork(true)
        }

        refreshNetwork()

    }

    /**
     * With ignoreCache false, a cached body is rendered and the method returns without touching
     * the network. The swipe path passes true and goes straight to the connectivity check.
     */
    private fun refreshNetwork(ignoreCache: Boolean = false) {
        val activity = requireActivity()
        val api = RESTClient.API.GetContactInfo
        // params is never reassigned in this method, so the cache write after an "OK" response
        // runs every time.
        var params: Map<String, Any>? = null
        val swipeRefreshLayout = _swipeRefreshLayout

        if (!ignoreCache) {
            val response = SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)
            // A non-empty cached string is treated as a hit. An empty one falls through to the
            // network fetch below.
            if (response.isNotEmpty()) {
                val jsonObject = Gson().fromJson(response, Map::class.java) as Map<String, Any>
                // Each element is a map whose "name" and "details" strings ContactsAdapter reads
                // for one row.
                val contacts: ArrayList<LinkedTreeMap<String, String>> = jsonObject["contacts"] as ArrayList<LinkedTreeMap<String, String>>
                _list.setHasFixedSize(true)
                val mAdapter = ContactsAdapter(contacts)
                // A divider is drawn between rows; the list gets it once.
                if (_list.itemDecorationCount == 0) _list.addItemDecoration(DividerItemDecoration(_list.context, DividerItemDecoration.VERTICAL).apply {
                    setDrawable(ContextCompat.getDrawable(_list.context, R.drawable.custom_divider)!!)
                })
                _list.adapter = mAdapter
                _swipeRefreshLayout.isRefreshing = false
                return
            }
        }

        // When offline, no request is sent: the spinner stops and the no-connection dialog is
        // shown.
        if (!NetworkUtil.isNetworkConnected(activity)) {
            swipeRefreshLayout.isRefreshing = false
            DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
            return
        }

        // Interaction is re-enabled at the top of the response callback, so it is restored on both
        // the success and the failure branch.
        activity.disableUserInteraction()

        activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

        // The body sent is a one-key JSON object, {"Jurisdiction": <rawValue>}. The URL is baseURL
        // used as a format string with the endpoint's rawValue filled in.
        val requestParams = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
        val url = String.format(RESTClient.baseURL, api.rawValue)
        Fuel.post(url).jsonBody(Gson().toJson(requestParams)).response { _, _, result ->
            activity.enableUserInteraction()

            activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE

            result.fold({ d ->
                val response = String(d)
                val mapType = object : TypeToken<Map<String, Any>>() {}.type
                // A body that is not valid JSON gives null here, so the Diagnostics check below
                // fails instead of throwing.
                val responseMap = try { Gson().fromJson<Map<String, Any>>(response, mapType) } catch (e: JsonSyntaxException) { null }

                // Only a "OK" Diagnostics value fills the list and is cached. Any other value, or a
                // body that is not JSON, shows the no-connection dialog.
                if ("OK" == responseMap?.get("Diagnostics")) {
                    // The body is parsed a second time as a plain Map to pull out the "contacts"
                    // array.
                    val jsonObject = Gson().fromJson(response, Map::class.java) as Map<String, Any>
                    val contacts: ArrayList<LinkedTreeMap<String, String>> = jsonObject["contacts"] as ArrayList<LinkedTreeMap<String, String>>
                    _list.setHasFixedSize(true)
                    val mAdapter = ContactsAdapter(contacts)
                    if (_list.itemDecorationCount == 0) _list.addItemDecoration(DividerItemDecoration(_list.context, DividerItemDecoration.VERTICAL).apply {
                        setDrawable(ContextCompat.getDrawable(_list.context, R.drawable.custom_divider)!!)
                    })
                    _list.adapter = mAdapter
                    _swipeRefreshLayout.isRefreshing = false
                    if (params == null) {
                        SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, response)
                    }
                } else {
                    swipeRefreshLayout.isRefreshing = false
                    DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
                }
            }, {
                // This is the request-failure branch. The error is logged under the tag "CGS" and
                // the user sees the same dialog as when offline.
                err -> Log.d("CGS", err.toString())
                swipeRefreshLayout.isRefreshing = false
                DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
            })
        }

    }

    /**
     * The fixed screen name "Contact" is supplied to BaseFragment through this override.
     */
    override fun firebaseScreenName(): String = "Contact"
}
