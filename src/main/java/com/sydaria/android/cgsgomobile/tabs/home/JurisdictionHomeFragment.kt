/*
 * Shows a home screen for the selected jurisdiction, with a text label and an image slider of
 * announcements whose slides open their call-to-action links in a browser. On view creation,
 * refreshNetwork first tries the cached announcements response for that jurisdiction. It posts to
 * the GetAnnouncements endpoint only when no non-empty cache entry exists or when a
 * pull-to-refresh forces it. A successful network reply fills the slider the same way the cache
 * path does and is written back to the cache. The announcements field is shared between loading
 * and the slide click listener, so a click reads the most recently loaded list.
 */
package com.sydaria.android.cgsgomobile.tabs.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.Announcement
import com.sydaria.android.cgsgomobile.api.GetAnnouncementsResponse
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.extensions.disableUserInteraction
import com.sydaria.android.cgsgomobile.extensions.enableUserInteraction
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.util.DialogUtil
import com.sydaria.android.cgsgomobile.util.NetworkUtil
import com.sydaria.android.cgsgomobile.util.SimpleRESTCache
import com.sydaria.android.cgsgomobile.util.StringUtil
import com.denzcoskun.imageslider.ImageSlider
import com.denzcoskun.imageslider.interfaces.ItemClickListener
import com.denzcoskun.imageslider.models.SlideModel
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

open class JurisdictionHomeFragment : BaseFragment() {

    /**
     * Assigned in onViewCreated, and refreshNetwork touches it on every path, so refreshNetwork
     * must not run before the view is created.
     */
    private lateinit var _swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Starts empty and is replaced whole by each successful cache or network load; slide positions
     * match its indices because slides are built from it in order.
     */
    private var announcements: List<Announcement> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to be called so the home menu is inflated.
        setHasOptionsMenu(true)
    }

    override fun firebaseScreenName(): String {
        return "Jurisdiction Home"
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_home, menu)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.text).text = StringUtil.stringForJurisdiction(RESTClient.selectedJurisdiction)

        _swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        // A pull gesture passes true, so the cache is bypassed and fresh data is requested.
        _swipeRefreshLayout.setOnRefreshListener {
            refreshNetwork(true)
        }

        // The first load uses the default false, so a cached response is shown without contacting
        // the network.
        refreshNetwork()
    }

    // ------------------------------------------------------
    // region Network Refresh
    // ------------------------------------------------------

    private fun refreshNetwork(ignoreCache: Boolean = false) {

        // Captured once so the asynchronous callback below uses this same activity to restore
        // interaction and show dialogs.
        val activity = requireActivity()
        val api = RESTClient.API.GetAnnouncements

        if (!ignoreCache) {
            // Keyed by both the API and the jurisdiction, so switching jurisdictions does not
            // reuse another jurisdiction's announcements.
            val cachedResponse = SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)

            // Only a non-empty cached string counts as a hit; an empty one falls through to the
            // network request.
            if (cachedResponse.isNotEmpty()) {
                val getAnnouncementsResponse = Gson().fromJson(cachedResponse, GetAnnouncementsResponse::class.java)
                announcements = getAnnouncementsResponse.announcements

                val slideModels = arrayListOf<SlideModel>()
                for (announcement in announcements) {
                    slideModels.add(SlideModel(announcement.imgUrl))
                }

                // The view is nullable here; without one, the slider updates are skipped through
                // safe calls, but announcements has still been replaced.
                val imageSlider: ImageSlider? = view?.findViewById(R.id.image_slider)
                imageSlider?.setImageList(slideModels)
                imageSlider?.visibility = View.VISIBLE

                imageSlider?.setItemClickListener(object: ItemClickListener {
                    override fun onItemSelected(position: Int) {
                        // The tapped slide's position indexes announcements, which works because
                        // slides were added in the same order.
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(announcements[position].ctaUrl))
                        startActivity(browserIntent)
                    }
                })

                // A cache hit returns here, so the network is not contacted.
                _swipeRefreshLayout.isRefreshing = false

                return
            }
        }

        // Without a connection the indicator is stopped and the no-connection alert is shown, and
        // nothing new is loaded.
        if (!NetworkUtil.isNetworkConnected(activity)) {
            _swipeRefreshLayout.isRefreshing = false
            DialogUtil.displayAlertDialog(activity, R.string.app_name,
                R.string.dialog_message_no_connection, android.R.string.ok)
            return
        }

        // Blocks input until the response callback re-enables it, which the callback does first on
        // both success and error results.
        activity.disableUserInteraction()

        activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

        // The body is a JSON object with a single Jurisdiction key holding the jurisdiction's
        // rawValue.
        val params = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
        // baseURL is a format string whose placeholder receives the endpoint's rawValue.
        Fuel.post(String.format(RESTClient.baseURL, api.rawValue))
            .jsonBody(Gson().toJson(params))
            .response { _, _, result ->
                activity.enableUserInteraction()
                activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE

                val (data, error) = result
                var success = false
                if (error == null) {
                    // Parse the response
                    val json = String(data!!)

                    // Parsed once as a generic map only to read Diagnostics; malformed JSON yields
                    // null instead of throwing.
                    val jsonObject = try { Gson().fromJson<Map<String, Any>>(json, object : TypeToken<Map<String, Any>>(){}.type) } catch (e: JsonSyntaxException) { null }
                    // Success requires a Diagnostics value of "OK". Any other value, or a body that
                    // is not JSON, takes the failure path below.
                    val responseErrorMessage = jsonObject?.get("Diagnostics") as? String
                    // For example, {"Diagnostics":"OK"} succeeds, while "Error" or a missing key
                    // fails.
                    success = "OK" == responseErrorMessage

                    if (success) {
                        // Get announcements
                        val getAnnouncementsResponse = Gson().fromJson(json, GetAnnouncementsResponse::class.java)
                        // Parsed a second time into the typed response now that Diagnostics has
                        // been checked.
                        announcements = getAnnouncementsResponse.announcements

                        val slideModels = arrayListOf<SlideModel>()
                        for (announcement in announcements) {
                            slideModels.add(SlideModel(announcement.imgUrl))
                        }

                        val imageSlider: ImageSlider? = view?.findViewById(R.id.image_slider)
                        imageSlider?.setImageList(slideModels)
                        imageSlider?.visibility = View.VISIBLE

                        imageSlider?.setItemClickListener(object: ItemClickListener {
                            override fun onItemSelected(position: Int) {
                                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(announcements[position].ctaUrl))
                                startActivity(browserIntent)
                            }
                        })

                        _swipeRefreshLayout.isRefreshing = false

                        // Cache these for later retrieval
                        SimpleRESTCache.cacheResponseForAPI(RESTClient.API.GetAnnouncements, RESTClient.selectedJurisdiction, json)
                    }

                } else {
                    // A request failure is only logged here; the shared failure block below shows
                    // the dialog.
                    Log.d("CGS", error.toString())
                }

                // Covers both a request error and a reply whose Diagnostics is not OK, and shows
                // the same no-connection alert for either.
                if (!success) {
                    _swipeRefreshLayout.isRefreshing = false
                    DialogUtil.displayAlertDialog(activity, R.string.app_name,
                        R.string.dialog_message_no_connection, android.R.string.ok)
                }
            }
    }

    // endregion Network Refresh

}
