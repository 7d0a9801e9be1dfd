/*
 * Exercises the screens every jurisdiction home shares (announcement slider, calendar, contacts,
 * disaster resources) and calls RESTClient.executeRequest directly to check its caching, failure
 * and offline handling. openHome starts the app, clicks a jurisdiction button and waits for the
 * image slider; openList then clicks a home button and waits until the list has laid out a row.
 * Assertions count requests with backend.asked and error dialogs with dialogMessages(), and read
 * SimpleRESTCache to see what was stored. executeRequest takes an onSuccess lambda whose Boolean
 * decides if the answer is kept in the cache, plus optional params, an onFailure callback and a
 * SwipeRefreshLayout whose spinner it stops.
 */
package com.sydaria.android.cgsgomobile

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.denzcoskun.imageslider.ImageSlider
import com.sydaria.android.cgsgomobile.api.GetAnnouncementsResponse
import com.sydaria.android.cgsgomobile.api.GetCalendarOfEventsResponse
import com.sydaria.android.cgsgomobile.api.GetDisasterResourcesResponse
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.api.RESTClient.API
import com.sydaria.android.cgsgomobile.util.SimpleRESTCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The screens every jurisdiction shares, and RESTClient.executeRequest, against the stand-in backend. */
class SharedJobsTest : AppTest() {
    /**
     * The base of every URL in the backend data these assertions check.
     */
    private val web = "https://www.example.com"

    /** Home's [jurisdiction] button, up to its home screen's announcements. */
    private fun openHome(jurisdiction: Int): MainActivity = startApp().also { main ->
        main.findViewById<View>(jurisdiction).performClick()
        // The ?. is needed because image_slider exists only once the jurisdiction home is shown.
        waitFor { main.findViewById<View>(R.id.image_slider)?.visibility == View.VISIBLE }
    }

    /** The jurisdiction home's [button], up to the list its screen fills. */
    private fun MainActivity.openList(button: Int): RecyclerView {
        findViewById<View>(button).performClick()
        // The ?: 0 covers the list not existing yet; a child count above zero means rows are laid
        // out, not only that data arrived.
        waitFor { (findViewById<RecyclerView>(R.id.list)?.childCount ?: 0) > 0 }
        return findViewById(R.id.list)
    }

    private fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun jurisdictionHomeSlidesOpenTheirLinksAndPullReloadsPastTheCache() {
        val main = openHome(R.id.btn_j15_part_b)
        val slider = main.findViewById<ImageSlider>(R.id.image_slider)
        assertEquals("$web/img/part_b/enrollment.png", slider.text.toString())
        slider.performClick()
        // Tapping a slide starts an ACTION_VIEW intent for that slide's link.
        val opened = nextStarted(main)
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("$web/part_b/enrollment", opened.dataString)

        // Back and in again: the announcements come from the cache.
        main.onBackPressed()
        idle()
        main.findViewById<View>(R.id.btn_j15_part_b).performClick()
        idle()
        // Two visits but one request, so the second visit was served from the cache.
        assertEquals(listOf("GetAnnouncements"), backend.asked)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.image_slider).visibility)

        // The server's answer changes; a pull asks it again and shows the new slides.
        backend.data.getAsJsonObject("GetAnnouncements").getAsJsonObject("part_b").getAsJsonArray("announcements").remove(0)
        // The pull goes past the cache: a second request is sent and the slides show the shortened
        // list.
        pullToRefresh(main)
        val reloaded = main.findViewById<ImageSlider>(R.id.image_slider)
        waitFor { reloaded.text.toString() == "$web/img/part_b/webinars.png" }
        assertEquals(2, backend.asked.size)
        // The spinner is stopped once the new answer is shown.
        assertFalse(main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing)
        reloaded.performClick()
        assertEquals("$web/part_b/webinars", nextStarted(main).dataString)
    }

    @Test
    fun calendarListsTheJurisdictionsEventsExpandsAllAndRegisters() {
        val main = openHome(R.id.btn_j15_hhh)
        val list = main.openList(R.id.btn_calandar_events)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("J15 HHH Ask the Contractor Teleconference", list.row(0).text(R.id.title_text))
        assertEquals("10:00-11:00 ET", list.row(0).text(R.id.time_text))
        // Rows start collapsed, with description and Register hidden.
        assertFalse(list.row(0).findViewById<View>(R.id.description_text).isShown)
        assertFalse(list.row(0).findViewById<View>(R.id.btn_register).isShown)

        // The menu's "+" expands every row and turns to "-"; Register shows only where there is a link.
        val toggle = main.findViewById<TextView>(R.id.action_expand_collapse)
        toggle.performClick()
        idle()
        assertEquals("-", toggle.text.toString())
        assertTrue(list.row(0).findViewById<View>(R.id.description_text).isShown)
        assertEquals("Intended Audience: Home Health and Hospice providers\nType: Teleconference",
            list.row(0).text(R.id.description_meta_text))
        assertTrue(list.row(0).findViewById<View>(R.id.btn_register).isShown)
        list.row(0).findViewById<View>(R.id.btn_register).performClick()
        val opened = nextStarted(main)
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("$web/hhh/register/act", opened.dataString)
        // Scrolling makes row 1 laid out so row() can reach it; that row has a description but no
        // meta text and no registration link.
        list.scrollToPosition(1)
        idle()
        assertTrue(list.row(1).findViewById<View>(R.id.description_text).isShown)
        assertFalse(list.row(1).findViewById<View>(R.id.description_meta_text).isShown)
        assertFalse(list.row(1).findViewById<View>(R.id.btn_register).isShown)

        toggle.performClick()
        idle()
        // The toggle is a text item, switching back to "+" and collapsing every row.
        assertEquals("+", toggle.text.toString())
        assertFalse(list.row(0).findViewById<View>(R.id.description_text).isShown)
    }

    @Test
    fun contactListsTheJurisdictionsContactsAndRowsExpand() {
        val main = openHome(R.id.btn_jb_dme)
        val list = main.openList(R.id.btn_dme_contact)
        assertEquals(listOf("Provider Contact Center", "Written Inquiries"),
            (0 until list.adapter!!.itemCount).map { list.row(it).text(R.id.name_textview) })
        val details = list.row(1).findViewById<TextView>(R.id.details_textview)
        assertEquals("Jurisdiction B DME Written Inquiries\nP.O. Box 103\nSpringfield, ST 00000", details.text.toString())
        // Details start hidden; each tap on the row toggles them.
        assertFalse(details.isShown)
        list.row(1).performClick()
        assertTrue(details.isShown)
        list.row(1).performClick()
        assertFalse(details.isShown)
    }

    @Test
    fun disasterResourcesShowEachRowsHtml() {
        val main = openHome(R.id.btn_j15_part_a)
        val list = main.openList(R.id.btn_j15_disaster_resources)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Replacement of Lost Items", list.row(1).text(R.id.title_text))
        val webview = list.row(1).findViewById<WebView>(R.id.webview)
        val loaded = shadowOf(webview).lastLoadDataWithBaseURL
        // The HTML is loaded with the app's asset folder as base URL.
        assertEquals("file:///android_asset/", loaded.baseUrl)
        assertEquals("<p>J15 Part A: <a href=\"$web/part_a/replacement\">how to bill replacements</a>.</p>", loaded.data)
        assertFalse(webview.isShown)
        list.row(1).performClick()
        assertTrue(webview.isShown)
    }

    @Test
    fun executeRequestServesItsCacheAndCachesOnlyKeptAnswersWithoutParams() {
        val main = startApp()
        var announcements: GetAnnouncementsResponse? = null
        // With no jurisdiction in params, the answer and the cache entry checked below are J15
        // Part A's.
        RESTClient.executeRequest<GetAnnouncementsResponse>(main, API.GetAnnouncements, { announcements = it; true })
        waitFor { announcements != null }
        assertEquals("$web/part_a/enrollment", announcements!!.announcements[0].ctaUrl)

        // Answered from the cache, at once and with no request.
        announcements = null
        RESTClient.executeRequest<GetAnnouncementsResponse>(main, API.GetAnnouncements, { announcements = it; true })
        // Checked with no wait: a cached answer reaches onSuccess before executeRequest returns.
        assertNotNull(announcements)
        assertEquals(listOf("GetAnnouncements"), backend.asked)

        // An answer onSuccess does not keep, or one to a request with params, is not cached; params skip the cache.
        var events: GetCalendarOfEventsResponse? = null
        RESTClient.executeRequest<GetCalendarOfEventsResponse>(main, API.GetCalendarOfEvents, { events = it; false })
        var resources: GetDisasterResourcesResponse? = null
        RESTClient.executeRequest<GetDisasterResourcesResponse>(main, API.GetDisasterResources, { resources = it; true }, mapOf("Year" to "2027"))
        announcements = null
        RESTClient.executeRequest<GetAnnouncementsResponse>(main, API.GetAnnouncements, { announcements = it; true }, mapOf("Year" to "2027"))
        waitFor { events != null && resources != null && announcements != null }
        assertEquals("J15 Part A Claim Submission Webinar", events!!.calendarEvents[1].name)
        assertEquals("Emergency Claims Guidance", resources!!.disasterResources[0].name)
        // Four requests: the first announcements, the events, the resources, and the announcements
        // with params, which skipped the cache.
        assertEquals(4, backend.asked.size)
        val jurisdiction = RESTClient.Jurisdiction.J15_PART_A
        assertEquals("", SimpleRESTCache.getCachedResponseForAPI(API.GetCalendarOfEvents, jurisdiction))
        assertEquals("", SimpleRESTCache.getCachedResponseForAPI(API.GetDisasterResources, jurisdiction))
    }

    @Test
    fun nonOKDiagnosticsGoToOnFailureOrTheDialog() {
        // A screen: the server holds no contacts for JC.
        backend.data.getAsJsonObject("GetContactInfo").remove("c")
        val main = openHome(R.id.btn_jc_dme)
        main.findViewById<View>(R.id.btn_dme_contact).performClick()
        waitFor { dialogMessages().isNotEmpty() }
        assertEquals(listOf(noConnection(main)), dialogMessages())
        assertEquals(0, main.findViewById<RecyclerView>(R.id.list).childCount)

        // executeRequest, asked for a jurisdiction the server does not know.
        val unknown = mapOf("Jurisdiction" to "d")
        var failure: String? = null
        // With onFailure given, the server's diagnostic goes to it and no new dialog opens, so the
        // count stays at one.
        RESTClient.executeRequest<GetAnnouncementsResponse>(main, API.GetAnnouncements, { fail(); true }, unknown, { failure = it })
        waitFor { failure != null }
        assertEquals("No data for GetAnnouncements in jurisdiction d", failure)
        assertEquals(1, dialogMessages().size)

        val refreshing = SwipeRefreshLayout(main).apply { isRefreshing = true }
        // With no onFailure, the failure opens the dialog and the given layout's spinner is
        // stopped.
        RESTClient.executeRequest<GetAnnouncementsResponse>(main, API.GetAnnouncements, { fail(); true }, unknown, swipeRefreshLayout = refreshing)
        waitFor { dialogMessages().size == 2 }
        assertEquals(noConnection(main), dialogMessages()[1])
        assertFalse(refreshing.isRefreshing)
        assertEquals("", SimpleRESTCache.getCachedResponseForAPI(API.GetContactInfo, RESTClient.Jurisdiction.JC_DME))
    }

    @Test
    fun pullToRefreshWithNoConnectionStopsItsSpinner() {
        val main = openHome(R.id.btn_j15_part_a)
        offline(main)
        // Offline, a pull on the home stops its spinner at once, and so does a pull on each shared
        // screen below.
        assertFalse(pullToRefresh(main).isRefreshing)
        for (button in listOf(R.id.btn_calandar_events, R.id.btn_j15_contact, R.id.btn_j15_disaster_resources)) {
            main.findViewById<View>(button).performClick()
            idle()
            assertFalse(pullToRefresh(main).isRefreshing)
            main.onBackPressed()
            idle()
        }
        val refreshing = SwipeRefreshLayout(main).apply { isRefreshing = true }
        // Offline, executeRequest stops the spinner before returning and sends nothing: the only
        // request is the home's, made before going offline.
        RESTClient.executeRequest<GetAnnouncementsResponse>(main, API.GetAnnouncements, { fail(); true }, mapOf("Year" to "2027"), swipeRefreshLayout = refreshing)
        assertFalse(refreshing.isRefreshing)
        assertEquals(listOf("GetAnnouncements"), backend.asked)
    }

    @Test
    fun answersThatAreNotJsonShowTheDialog() {
        val main = startApp()
        answersNotJson()
        // Each step's request (the jurisdiction home's again, on the way back) ends in one more dialog.
        fun step(action: () -> Unit) = dialogMessages().size.let { shown -> action(); waitFor { dialogMessages().size == shown + 1 } }
        step { main.findViewById<View>(R.id.btn_j15_part_a).performClick() }
        for (button in listOf(R.id.btn_calandar_events, R.id.btn_j15_contact, R.id.btn_j15_disaster_resources)) {
            step { main.findViewById<View>(button).performClick() }
            step { main.onBackPressed() }
        }
        // Seven dialogs: one for the home, then two for each of the three screens, one going in
        // and one coming back.
        assertEquals(List(7) { noConnection(main) }, dialogMessages())

        var failure: String? = null
        // A non-JSON answer still reaches onFailure.
        RESTClient.executeRequest<GetAnnouncementsResponse>(main, API.GetAnnouncements, { fail(); true }, onFailure = { failure = it })
        waitFor { failure != null }
        assertEquals("", failure)
    }

    @Test
    fun calendarReplyAfterLeavingItIsDropped() {
        val main = openHome(R.id.btn_j15_part_a)
        leaveAtOnce(main) { main.findViewById<View>(R.id.btn_calandar_events).performClick() }
        // The calendar request was sent, but its reply after leaving did not replace the home,
        // whose slider is still shown.
        assertEquals(listOf("GetAnnouncements", "GetCalendarOfEvents"), backend.asked)
        assertTrue(main.findViewById<View>(R.id.image_slider).isShown)
    }

    @Test
    fun noConnectionShowsTheDialogInsteadOfARequest() {
        val main = startApp()
        offline(main)
        // Offline, the jurisdiction button shows the dialog instead of sending a request.
        main.findViewById<View>(R.id.btn_j15_part_a).performClick()
        idle()
        assertEquals(listOf(noConnection(main)), dialogMessages())

        var announcements: GetAnnouncementsResponse? = null
        RESTClient.executeRequest<GetAnnouncementsResponse>(main, API.GetAnnouncements, { announcements = it; true })
        idle()
        assertEquals(listOf(noConnection(main), noConnection(main)), dialogMessages())
        // onSuccess is never called, and no request reaches the backend.
        assertNull(announcements)
        assertEquals(listOf<String>(), backend.asked)
    }
}
