/*
 * Drives the whole app under Robolectric through the AppTest helpers, checking the shell's tabs,
 * screens with no code, deep links, push notifications, topic trays, survey menu, analytics screen
 * views and the two date calculators. Private MainActivity extensions wrap each UI step and then
 * call idle. The steps that change screen also settle, waiting for the progress bar to hide, so
 * assertions read a screen whose request has answered. Tests that touch the shared Qualtrics
 * instance or the analytics listener undo that in finally blocks, so nothing leaks into later
 * tests.
 */
package com.sydaria.android.cgsgomobile

import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import com.google.android.gms.measurement.api.AppMeasurementSdk
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import com.qualtrics.digital.InterceptResult
import com.qualtrics.digital.Qualtrics
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.api.RESTClient.Jurisdiction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app shell's jobs (issue 6): tabs, screens with no code, deep links, push, trays, survey, screen views, calculators. */
class ShellJobsTest : AppTest() {
    /**
     * A getter, so each use reads the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Calls idle after the click but does not wait for the progress bar; use open when the click
     * loads a screen.
     */
    private fun MainActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** Until the shown screen's request, if any, has had its answer (the progress bar is hidden again). */
    private fun MainActivity.settle() = waitFor { findViewById<View>(R.id.progress_bar).visibility == View.GONE }

    /**
     * Taps each id in turn and settles after each, so open(a, b) only taps b once a's screen has
     * answered. Each id must be on the screen shown at its step.
     */
    private fun MainActivity.open(vararg ids: Int) = ids.forEach { tap(it); settle() }

    /**
     * Setting selectedItemId runs the bottom navigation's listener as a user's pick would, then
     * the tab's screen is settled.
     */
    private fun MainActivity.tab(id: Int) {
        findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = id
        idle()
        settle()
    }

    /**
     * Throws if the activity has no support action bar.
     */
    private val MainActivity.barTitle get() = supportActionBar!!.title.toString()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Settles after the back press, so the screen it returns to has had its request answered.
     */
    private fun MainActivity.back() {
        onBackPressed()
        idle()
        settle()
    }

    /**
     * The field's click must open a DatePickerDialog, since the latest dialog is cast to one. The
     * month is zero-based, so (2024, 0, 10) is 10 January 2024.
     */
    private fun MainActivity.pickDate(field: Int, year: Int, month: Int, day: Int) {
        tap(field)
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(year, month, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Sets the position directly; idle lets the spinner's selection listener run.
     */
    private fun MainActivity.pickLevel(position: Int) {
        findViewById<Spinner>(R.id.spinner1).setSelection(position)
        idle()
    }

    /**
     * Launches with one extra on the start intent and settles the MainActivity it returns.
     */
    private fun deeplinkStart(extra: String, value: String) = startApp(Intent().putExtra(extra, value)).also { it.settle() }

    /**
     * Leaving J15 Home for three other tabs and coming back must show J15 Home again, so each tab
     * keeps its own stack. Each other tab's bar title and title_text match its label.
     */
    @Test
    fun tabsKeepTheirBackStacksAndUpAndBackWork() {
        val main = startApp()
        main.open(R.id.btn_j15_part_a)
        assertEquals("J15 Home", main.barTitle)

        for ((tab, label) in listOf(R.id.about_navigation to "About", R.id.cgs_medicare_navigation to "CGS Medicare", R.id.cms_news_navigation to "CMS News")) {
            main.tab(tab)
            assertEquals(label, main.barTitle)
            assertEquals(label, main.text(R.id.title_text))
        }

        main.tab(R.id.home_navigation)
        assertEquals("J15 Home", main.barTitle)

        // Up, from the action bar's own button
        main.findViewById<Toolbar>(R.id.action_bar).children.first { it is ImageButton }.performClick()
        idle()
        // Up pops J15 Home back to the home tab's root.
        assertEquals("Home", main.barTitle)

        main.open(R.id.btn_jb_dme, R.id.btn_dme_tools)
        assertEquals("Tools", main.barTitle)
        // Two backs from DME Tools walk that stack down to Home, where the home buttons show
        // again.
        main.back()
        assertEquals("DME Home", main.barTitle)
        main.back()
        assertEquals("Home", main.barTitle)
        assertTrue(main.findViewById<View>(R.id.btn_j15_part_a).isShown)
    }

    /**
     * Screens with no code of their own still show their title. MBI Lookup is reached from both
     * the J15 tools and a DME jurisdiction's tools.
     */
    @Test
    fun screensWithNoCodeShowTheirTitles() {
        val main = startApp()
        main.open(R.id.btn_j15_part_a, R.id.btn_j15_news_pub)
        assertEquals("News & Publications", main.text(R.id.title_text))
        main.back()
        main.open(R.id.btn_j15_tools, R.id.btn_mbi)
        assertEquals("MBI Lookup", main.text(R.id.title_text))
        assertEquals("MBI Lookup", main.barTitle)

        // Three backs go from MBI Lookup to Tools, then J15 Home, then Home.
        repeat(3) { main.back() }
        main.open(R.id.btn_jc_dme, R.id.btn_dme_tools, R.id.btn_mbi)
        assertEquals("MBI Lookup", main.text(R.id.title_text))
    }

    /**
     * The link's first segment picks the jurisdiction, J15-PartA here in place of the JC_DME set
     * first. Its optional second segment names the screen to open.
     */
    @Test
    fun deepLinksPassedOnFromSplashOpenTheirScreens() {
        RESTClient.selectedJurisdiction = Jurisdiction.JC_DME
        val calendar = deeplinkStart("deeplink", "J15-PartA/Calendar of Events")
        assertEquals(Jurisdiction.J15_PART_A, RESTClient.selectedJurisdiction)
        assertEquals("Calendar of Events", calendar.barTitle)
        // Back from a deep-linked screen lands on its jurisdiction's home, so the link builds the
        // stack under that screen.
        calendar.back()
        assertEquals("J15 Home", calendar.barTitle)

        // A link with only a jurisdiction opens that jurisdiction's home.
        val dme = deeplinkStart("deeplink", "DME-JC")
        assertEquals(Jurisdiction.JC_DME, RESTClient.selectedJurisdiction)
        assertEquals("DME Home", dme.barTitle)

        // An external URL goes to another app through ACTION_VIEW, while the app itself stays on
        // Home.
        val external = deeplinkStart("externalUrl", "https://news.example/item/7")
        val started = shadowOf(external).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://news.example/item/7", started.dataString)
        assertEquals("Home", external.barTitle)
    }

    /**
     * An unknown jurisdiction keeps the one already chosen, stays on Home and starts no viewer.
     */
    @Test
    fun deepLinkWithUnknownJurisdictionStaysHome() {
        RESTClient.selectedJurisdiction = Jurisdiction.JB_DME
        val main = deeplinkStart("deeplink", "J99-PartZ")
        assertEquals(Jurisdiction.JB_DME, RESTClient.selectedJurisdiction)
        assertEquals("Home", main.barTitle)
        // generateSequence drains every started intent until none is left, so any ACTION_VIEW
        // among them fails the test.
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
    }

    /**
     * A data-only message posts nothing. The gcm.n.* keys make a notification message, which is
     * posted on the default channel. Its tap intent carries both links to MainActivity.
     */
    @Test
    fun notificationMessagePostsOnChannelAndItsTapOpensMainWithTheLink() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").addData("deeplink", "DME-JB").build())
        assertEquals(0, notifications.size())

        val payload = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "JC DME")
            putString("gcm.n.body", "New calendar events")
            putString("deeplink", "DME-JC/Calendar of Events")
            putString("externalUrl", "https://news.example/item/8")
        }
        service.onMessageReceived(RemoteMessage(payload))
        // single() also proves the data-only message above added nothing.
        val posted = notifications.allNotifications.single()
        assertEquals("fcm_default_channel", posted.channelId)
        assertEquals("JC DME", posted.extras.getString(Notification.EXTRA_TITLE))
        // savedIntent is the Intent the PendingIntent was built from.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("DME-JC/Calendar of Events", tap.getStringExtra(MainActivity.EXTRA_DEEPLINK))
        assertEquals("https://news.example/item/8", tap.getStringExtra(MainActivity.EXTRA_EXTERNAL_URL))

        // A notification with a body and no title still posts, in the place of the last one.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.body", "Body only") }))
        assertEquals("Body only", notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    /**
     * The tray rests shut at 85% of its width to the side, and each tap toggles it. For example, a
     * tray 200 px wide sits at translationX 170 when shut and at 0 when open.
     */
    @Test
    fun traySlidesAndItsControlAsksForTheTopicWithInputBlocked() {
        val main = startApp()
        idle(20)
        val tray = main.findViewById<View>(R.id.notification_tray_j15partab)
        val shut = tray.width * 0.85f
        assertEquals(shut, tray.translationX, 0.01f)
        tray.performClick()
        idle(250)
        assertEquals(0f, tray.translationX, 0.01f)
        tray.performClick()
        idle(250)
        assertEquals(shut, tray.translationX, 0.01f)
        // After opening and shutting, the tray's background comes from the unsub drawable
        // resource.
        assertEquals(R.drawable.ic_btn_j15ab_unsub, shadowOf(tray.background).createdFromResId)

        main.tap(R.id.notification_tray_j15partab_sub_unsub)
        // FirebaseMessaging takes the subscription, but its task never completes here (no Google Play services):
        // the screen stays in its loading state and nothing is stored.
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.progress_bar).visibility)
        val prefs = app.getSharedPreferences("CGS", Context.MODE_PRIVATE)
        assertFalse(prefs.contains("J15-PartA_and_J15-PartB_Subscribed"))
    }

    /**
     * Qualtrics.instance() is one shared object, so the intercepts added here are cleared in
     * finally. Of the two intercepts, only the one that passed must be displayed.
     */
    @Test
    fun surveyItemDisplaysEachInterceptThatPassed() {
        val qualtrics = Qualtrics.instance()
        qualtrics.intercepts["SI_passed"] = InterceptResult(true)
        qualtrics.intercepts["SI_failed"] = InterceptResult(false)
        try {
            val main = startApp()
            // performIdentifierAction is true only if the menu handled the survey item.
            assertTrue(main.findViewById<Toolbar>(R.id.action_bar).menu.performIdentifierAction(R.id.action_survey, 0))
            assertEquals("SI_passed", qualtrics.displayedIntercept)
        } finally {
            qualtrics.intercepts.clear()
        }
    }

    /**
     * Each screen view carries its fragment class as _sc. Only jurisdiction screens carry a
     * jurisdiction param: Home has none, and J15 Home has J15-PartA.
     */
    @Test
    fun eachScreenLogsScreenViewWithJurisdictionUnlessLeftOut() {
        // The listener adds to this list, so every read below takes its lock.
        val views = java.util.Collections.synchronizedList(mutableListOf<Bundle>())
        // The analytics SDK's own listener: it hears each event as logged ("_vs" is screen_view, "_sn" its
        // screen_name, "_sc" its screen_class).
        val listener = AppMeasurementSdk.OnEventListener { _, name, params, _ -> if (name == "_vs") views.add(params) }
        val sdk = AppMeasurementSdk.getInstance(app)
        sdk.registerOnMeasurementEventListener(listener)
        try {
            startApp().open(R.id.btn_j15_part_a)
            waitFor { synchronized(views) { views.any { it.getString("_sn") == "Jurisdiction Home" } } }
            // associateBy keeps the last screen view logged under each screen name.
            val byName = synchronized(views) { views.associateBy { it.getString("_sn") } }
            assertEquals("HomeFragment", byName["Home"]!!.getString("_sc"))
            assertNull(byName["Home"]!!.getString("jurisdiction"))
            assertEquals("J15HomeFragment", byName["Jurisdiction Home"]!!.getString("_sc"))
            assertEquals("J15-PartA", byName["Jurisdiction Home"]!!.getString("jurisdiction"))
        } finally {
            // Unregistered in finally so the listener does not outlive this test.
            sdk.unregisterOnMeasurementEventListener(listener)
        }
    }

    /**
     * 10 January 2024 plus 45 days is 24 February 2024 (21 days to the end of January, then 24
     * more), a Saturday. The label above the field differs between J15 and DME jurisdictions.
     */
    @Test
    fun adrCalculatorAdds45DaysWithLabelByJurisdiction() {
        val main = startApp()
        main.open(R.id.btn_j15_part_a, R.id.btn_j15_tools, R.id.btn_adr_timeliness)
        // The label sits in the expandable section, so that section must be opened before isShown
        // holds.
        main.tap(R.id.expand_layout)
        assertTrue(main.findViewById<View>(R.id.text2).isShown)
        assertEquals(app.getString(R.string.label_adr_j15), main.text(R.id.text2))
        main.pickDate(R.id.edit3, 2024, 0, 10)
        assertEquals("01/10/2024", main.text(R.id.edit3))
        main.tap(R.id.button1)
        assertEquals("Saturday, 02/24/2024", main.text(R.id.edit4))

        // Three backs go from the calculator to Tools, then J15 Home, then Home.
        repeat(3) { main.back() }
        main.open(R.id.btn_jb_dme, R.id.btn_dme_tools, R.id.btn_adr_timeliness)
        assertEquals(app.getString(R.string.label_adr_dme), main.text(R.id.text2))
    }

    /**
     * From 10 January 2024, in a leap year, the deadlines asserted are 120 days for position 1 (9
     * May), 180 days for position 2 (8 July) and 60 days for position 4 (10 March).
     */
    @Test
    fun appealsCalculatorGivesDeadlineByLevelAndHelpByJurisdiction() {
        val main = startApp()
        main.open(R.id.btn_j15_part_b, R.id.btn_j15_tools, R.id.btn_appeals_timeliness)
        // A level chosen with no date gives no result.
        main.pickLevel(1)
        main.tap(R.id.button1)
        assertEquals("", main.text(R.id.text3))

        main.pickDate(R.id.edit4, 2024, 0, 10)
        main.tap(R.id.button1)
        assertEquals("The Redetermination request must be received by: Thursday, 05/09/2024", main.text(R.id.text3))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.textDeadline).visibility)

        // Changing the level clears the last result and hides the deadline label until the next
        // calculation.
        main.pickLevel(2)
        assertEquals("", main.text(R.id.text3))
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.textDeadline).visibility)
        main.tap(R.id.button1)
        assertTrue(main.text(R.id.text3).endsWith("by: Monday, 07/08/2024"))
        main.pickLevel(4)
        main.tap(R.id.button1)
        assertEquals("The Appeals Council Review request must be received by: Sunday, 03/10/2024", main.text(R.id.text3))

        // tap_text starts an activity for Part B's level-of-appeals page.
        main.tap(R.id.tap_text)
        val help = shadowOf(main).nextStartedActivity
        assertEquals("https://appeals-portal.example/partb/appeals/level_of_appeals.html", help.dataString)
    }

    /**
     * With a date but the spinner left at its first position, calculating shows no text and keeps
     * both labels hidden.
     */
    @Test
    fun appealsCalculationWithNoLevelGivesNone() {
        val main = startApp()
        main.open(R.id.btn_j15_part_a, R.id.btn_j15_tools, R.id.btn_appeals_timeliness)
        main.pickDate(R.id.edit4, 2024, 0, 10)
        main.tap(R.id.button1)
        assertEquals("", main.text(R.id.text3))
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.text4).visibility)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.textDeadline).visibility)
    }
}
