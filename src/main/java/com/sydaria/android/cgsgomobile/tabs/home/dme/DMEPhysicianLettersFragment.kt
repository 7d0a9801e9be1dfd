/*
 * Shows the physician letters for the selected jurisdiction in a RecyclerView, filled from a
 * cached REST response when one exists and otherwise from a POST request. onViewCreated wires
 * pull-to-refresh to a reload that skips the cache, then starts a first load that may use it. A
 * reply whose "Diagnostics" is "OK" fills the list and is saved in the cache under the API and
 * jurisdiction; being offline, a transport error or any other reply clears the refresh spinner and
 * shows the no-connection alert. While the request runs, user interaction is disabled and the
 * activity's progress bar is visible, and both are undone as the callback starts.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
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
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken

class DMEPhysicianLettersFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_physician_letters, container, false)
    }


    override fun firebaseScreenName(): String {
        return "Physician Letters"
    }

    /**
     * Set in onViewCreated, so refreshNetwork must not run before the view exists or the lateinit
     * read throws.
     */
    lateinit var _swipeRefreshLayout : SwipeRefreshLayout


    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        _swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        _swipeRefreshLayout.setOnRefreshListener {
            refreshNetwork(true)
        }

        // The first load passes no flag, so it takes the cached list when one exists and makes no
        // request.
        refreshNetwork()
    }

    /**
     * ignoreCache is true only for pull-to-refresh, which forces a request; an empty cached string
     * counts as no cache.
     */
    private fun refreshNetwork(ignoreCache: Boolean = false) {
        val context = requireActivity()
        val api = RESTClient.API.GetDMEPhysicianLetters
        val swipeRefreshLayout = _swipeRefreshLayout

        if(!ignoreCache) {
            val cachedResponse = SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)
            if (cachedResponse.isNotEmpty()) {
                // Gson's untyped parse turns each JSON object in the "physicianLetters" array into
                // a LinkedTreeMap, which the adapter is given as is.
                val jsonResponse = Gson().fromJson(cachedResponse, Map::class.java)
                val physicianLetters = jsonResponse["physicianLetters"] as ArrayList<LinkedTreeMap<String, String>>
                val adapter = PhysicianLettersFragmentAdapter(requireActivity(), findNavController(), physicianLetters)
                // view is null once the view is destroyed, and then the list is left alone.
                view?.findViewById<RecyclerView>(R.id.list)?.run {
                    setHasFixedSize(true)
                    val dividerItemDecoration = DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL)
                    dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this.context, R.drawable.custom_divider)!!)
                    // The list gets its divider once, whatever the number of loads.
                    if (itemDecorationCount == 0) addItemDecoration(dividerItemDecoration)
                    // Each load builds a new adapter that replaces the previous one, so old rows
                    // are dropped.
                    this.adapter = adapter
                }
                // Returning here skips the network check and the request entirely.
                _swipeRefreshLayout.isRefreshing = false
                return
            }
        }

        // The connection is checked only when the cache was skipped or empty.
        if (!NetworkUtil.isNetworkConnected(context))
        {
            swipeRefreshLayout.isRefreshing = false
            DialogUtil.displayAlertDialog(context, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
        }
        else
        {
            // Interaction and the progress bar are restored at the top of the callback, before the
            // isAdded check, so they are undone even when the screen has been left.
            context.disableUserInteraction()
            context.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

            // The request body is a JSON object with one "Jurisdiction" key holding the
            // jurisdiction's rawValue.
            val parameters = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
            val dataAsJson : String = Gson().toJson(parameters)

            // The API's rawValue is formatted into baseURL to build the endpoint address.
            Fuel.post(RESTClient.baseURL.format(api.rawValue)).jsonBody(dataAsJson).response { request, response, result ->
                context.enableUserInteraction()
                context.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
                // The screen was left while the request ran: there is nothing to show the reply on.
                if (!isAdded) return@response

                // The result destructures into body bytes and error; the success branch treats
                // data as present whenever fuelError is null.
                val (data, fuelError) = result
                if (null == fuelError)
                {
                    val payload = String(data!!)
                    // This first parse only reads "Diagnostics" and yields null instead of
                    // throwing on a body that is not JSON; the list itself is read from a second,
                    // untyped parse below.
                    val jsonResponse = try { Gson().fromJson<Map<String, Any>>(payload, object:TypeToken<Map<String, Any>>() {}.type) } catch (e: JsonSyntaxException) { null }
                    // A "Diagnostics" value other than "OK", or a body that is not JSON, gets the
                    // same no-connection alert as a transport failure.
                    val responseDiagnostics = jsonResponse?.get("Diagnostics") as? String
                    if("OK" == responseDiagnostics)
                    {
                        val responseMap = Gson().fromJson(payload, Map::class.java)
                        val physicianLetters = responseMap["physicianLetters"] as ArrayList<LinkedTreeMap<String, String>>

                        val adapter = PhysicianLettersFragmentAdapter(requireActivity(), findNavController(), physicianLetters)
                        view?.findViewById<RecyclerView>(R.id.list)?.run {
                            setHasFixedSize(true);
                            val dividerItemDecoration = DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL)
                            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this.context, R.drawable.custom_divider)!!)
                            if (itemDecorationCount == 0) addItemDecoration(dividerItemDecoration)
                            this.adapter = adapter
                        }

                        _swipeRefreshLayout.isRefreshing = false

                        if(null == fuelError)
                        {
                            // Saving only after an "OK" reply means the cache never holds a failed
                            // response, and the next load without the flag reads it back.
                            SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, payload)
                        }
                    }
                    else
                    {
                        swipeRefreshLayout.isRefreshing = false
                        DialogUtil.displayAlertDialog(context, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
                    }


                }
                else
                {
                    // Transport errors are only logged; the user sees the same generic alert as
                    // for a bad reply.
                    Log.d("AppLog", fuelError.toString())

                    swipeRefreshLayout.isRefreshing = false
                    DialogUtil.displayAlertDialog(context, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
                }
            }
        }
    }
}
