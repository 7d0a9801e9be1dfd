/*
 * Shows the J15 LCD table as a list that the user can search and refresh by pulling down.
 * onViewCreated wires the search box and the swipe gesture, then calls refreshNetwork.
 * refreshNetwork first looks for a cached reply for the selected jurisdiction and builds the list
 * from it; otherwise, or on a pull, it posts the jurisdiction to the GetJ15LCDTable endpoint. A
 * reply whose Diagnostics field is "OK" fills the list and is cached. The _adapter field is shared
 * between the loader and the search listener, and a new adapter replaces it on each load.
 */
package com.sydaria.android.cgsgomobile.tabs.home.j15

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
import com.sydaria.android.cgsgomobile.api.GetJ15LCDTableResponse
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

class J15LCDSPolicyArticlesFragment : BaseFragment() {

    /**
     * Stays unset until a table loads from the cache or the network, so the search listener checks
     * isInitialized before it uses this.
     */
    private lateinit var _adapter: J15LCDsFragmentAdapter
    private lateinit var _listView: RecyclerView
    /**
     * Pull-to-refresh spinner; refreshNetwork turns it off when a load finishes or fails.
     */
    private lateinit var _swipeRefreshLayout: SwipeRefreshLayout

    override fun firebaseScreenName(): String = "LCDs/Policy Articles"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_j15_lcds_policy_articles, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        _listView = view.findViewById<RecyclerView>(R.id.list)

        val searchView = view.findViewById<SearchView>(R.id.searchview)
        // The SearchView's inner query field and search icon are reached through appcompat's own
        // view ids so the app font and icon can be applied.
        searchView.findViewById<TextView>(R.id.search_src_text).typeface = Fonts.bryantProRegular
        searchView.findViewById<ImageView>(R.id.search_button).setImageResource(R.drawable.ic_search)
        searchView.isSubmitButtonEnabled = false
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextChange(newText: String?): Boolean {

                // Until the table has loaded there is nothing to filter.
                if (!::_adapter.isInitialized) return true

                // When the query is cleared, the adapter's data is reset and redrawn. The empty
                // query still goes on to the filter below.
                if (StringUtil.isNullOrEmpty(newText)) {

                    _adapter.resetData()
                    _adapter.notifyDataSetChanged()
                }

                // Every change, including an empty one, is passed to the adapter's filter.
                _adapter.filter.filter(newText)

                return true
            }

            // Returning false leaves submit handling to the SearchView; filtering already happens
            // while the user types.
            override fun onQueryTextSubmit(query: String?): Boolean = false

        })

        _swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        // A pull passes true, so the cache is skipped and a new request is always made.
        _swipeRefreshLayout.setOnRefreshListener {
            refreshNetwork(true)
        }

        // The first load uses the cached table if there is one.
        refreshNetwork()
    }

    /**
     * Loads the table from the cache unless ignoreCache is true, and otherwise from the server.
     * Each finished path sets the list adapter or shows an alert.
     */
    private fun refreshNetwork(ignoreCache: Boolean = false) {

        val activity = requireActivity()

        val api = RESTClient.API.GetJ15LCDTable

        val swipeRefreshLayout = _swipeRefreshLayout

        if (!ignoreCache) {

            // The lookup uses the API and the selected jurisdiction as its key. An empty string
            // means nothing is cached, and control falls through to the network path.
            val cachedResponse = SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)

            if (cachedResponse.isNotEmpty()) {

                val getJ15LCDTableResponse = Gson().fromJson<GetJ15LCDTableResponse>(cachedResponse, GetJ15LCDTableResponse::class.java)

                // set the list adapter
                _adapter = J15LCDsFragmentAdapter(requireActivity(), findNavController(), getJ15LCDTableResponse.lcds)

                _listView?.run {

                    // Tells the RecyclerView that changes to its items do not change its own size.
                    setHasFixedSize(true)

                    // Divider between each list item, added once
                    if (itemDecorationCount == 0) addItemDecoration(DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL).apply {
                        setDrawable(ContextCompat.getDrawable(this@run.context, R.drawable.custom_divider)!!)
                    })

                    adapter = _adapter
                }

                _swipeRefreshLayout.isRefreshing = false

                // A cache hit ends the load without any network request.
                return
            }
        }

        // When offline, the spinner stops and an alert is shown, and no request is sent.
        if (!NetworkUtil.isNetworkConnected(activity)) {

            swipeRefreshLayout.isRefreshing = false

            DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)

            return
        }

        // Input stays disabled until the response callback enables it again. The progress bar is
        // looked up in the activity and may be absent, hence the safe call.
        activity.disableUserInteraction()

        val progressBar = activity.findViewById<ProgressBar>(R.id.progress_bar)
        progressBar?.visibility = View.VISIBLE

        // The JSON body holds a single key, for example {"Jurisdiction": <rawValue of the selected
        // jurisdiction>}.
        val params = mutableMapOf<String, Any>().apply {

            put("Jurisdiction", RESTClient.selectedJurisdiction.rawValue)
        }

        // baseURL is a format string, and the API's rawValue is filled into it to form the
        // endpoint URL.
        Fuel.post(String.format(RESTClient.baseURL, api.rawValue))
            .jsonBody(Gson().toJson(params))
            .response { _, _, result ->

                activity.enableUserInteraction()

                // Input and the progress bar are restored before the isAdded check, so the
                // activity is unblocked even when the user has left this screen.
                val progressBar2 = activity.findViewById<ProgressBar>(R.id.progress_bar)
                progressBar2?.visibility = View.GONE
                // The screen was left while the request ran: there is nothing to show the reply on.
                if (!isAdded) return@response

                // Fuel's Result yields the body bytes on success or an error on failure, so only
                // one of these two is non-null.
                val (bytes, error) = result

                var diagnostics = ""

                val wasSuccessful: Boolean

                if (error == null) {

                    val rawResponseData = String(bytes!!, Charsets.UTF_8)

                    // The body is first parsed as a loose map only to read Diagnostics. Malformed
                    // JSON gives null and a non-string value gives "", and both end up as failure.
                    val data = try { Gson().fromJson<Map<String, Any?>>(rawResponseData, object : TypeToken<Map<String, Any?>>() {}.type) } catch (e: JsonSyntaxException) { null }
                    diagnostics = data?.get("Diagnostics") as? String ?: ""

                    // The call counts as successful only when the reply's Diagnostics field equals
                    // "OK". Any other value, or a body that is not JSON, is handled like a
                    // transport error, and nothing is cached.
                    wasSuccessful = ("OK" == diagnostics)

                    if (wasSuccessful) {

                        // The body is parsed a second time into the typed response now that
                        // Diagnostics is "OK".
                        val getJ15LCDTableResponse = Gson().fromJson<GetJ15LCDTableResponse>(rawResponseData, GetJ15LCDTableResponse::class.java)

                        // set the list adapter
                        _adapter = J15LCDsFragmentAdapter(requireActivity(), findNavController(), getJ15LCDTableResponse.lcds)

                        _listView?.run {

                            setHasFixedSize(true)

                            // Divider between each list item, added once
                            if (itemDecorationCount == 0) addItemDecoration(DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL).apply {
                                setDrawable(ContextCompat.getDrawable(this@run.context, R.drawable.custom_divider)!!)
                            })

                            adapter = _adapter
                        }

                        // The raw body is cached only after a successful reply, so the next load
                        // that does not pass true can skip the network.
                        _swipeRefreshLayout.isRefreshing = false

                        // cache the response
                        SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, rawResponseData)
                    }
                } else {
                    // Transport errors are only logged at debug level under the tag "CGS"; the
                    // user sees the alert below.
                    Log.d("CGS", error.toString())

                    wasSuccessful = false
                }

                if (!wasSuccessful) {

                    // Server diagnostics and transport errors both end with the same no-connection
                    // alert.
                    swipeRefreshLayout.isRefreshing = false

                    DialogUtil.displayAlertDialog(
                        activity,
                        R.string.app_name,
                        R.string.dialog_message_no_connection,
                        android.R.string.ok)
                }

            }
    }
}
