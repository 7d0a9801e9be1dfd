/*
 * Drives the J15 Part A, Part B and Home Health & Hospice screens of MainActivity from the Home
 * screen, checking each screen's destination, text, WebView HTML and opened URLs against the
 * backend's answers. openJ15 starts the app or returns to Home, then clicks the jurisdiction
 * button and any further buttons through click(), which runs idle() and then settle() so the next
 * assertion sees the screen after its request has been answered. The getters host, nav, fragment
 * and screen are read again on every use, so after each navigation or back() they refer to the
 * screen now shown. The later tests cover empty input, non-OK and non-JSON answers, offline mode
 * and replies that arrive after the screen is left.
 */
package com.sydaria.android.cgsgomobile

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** The J15 jobs, from Home -> J15 Part A / Part B / HHH, against the stand-in backend. */
class J15JobsTest : AppTest() {
    /**
     * Set by the first openJ15 call in a test; a helper that reads it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: MainActivity

    /**
     * A hard cast: if the activity has no primary navigation fragment, the cast throws instead of
     * yielding null.
     */
    private val host get() = main.supportFragmentManager.primaryNavigationFragment as NavHostFragment
    private val nav get() = host.navController
    /**
     * The fragment the nav host shows right now; the !! makes a test fail at once if no fragment
     * is shown.
     */
    private val fragment: Fragment get() = host.childFragmentManager.primaryNavigationFragment!!
    private val screen: View get() = fragment.requireView()
    /**
     * Reads the message view of the most recent dialog; the cast fails if that dialog is not an
     * androidx AlertDialog, such as the DatePickerDialog opened in the provider enrollment test.
     */
    private val dialogMessage get() =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Waits until the request the last step started (if any) has had its answer. */
    private fun settle() = waitFor { main.findViewById<View>(R.id.progress_bar).visibility != View.VISIBLE }

    /**
     * Looks the id up only in the current fragment's view, not the activity's; idle() first lets
     * the click's posted work start any request before settle() waits on the progress bar.
     */
    private fun click(id: Int) {
        screen.findViewById<View>(id).performClick()
        idle()
        settle()
    }

    private fun openJ15(jurisdictionButton: Int, vararg buttons: Int) {
        // The first call starts the app; later calls pop back to Home, keeping Home itself, so one
        // activity serves several jurisdictions in one test.
        if (!::main.isInitialized) main = startApp() else nav.popBackStack(R.id.home, false)
        idle()
        settle()
        click(jurisdictionButton)
        // Clicked in order, each on the screen the previous click opened.
        buttons.forEach { click(it) }
    }

    /**
     * settle() also covers a screen that asks again when it is shown on return.
     */
    private fun back() {
        nav.popBackStack()
        idle()
        settle()
    }

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()

    /**
     * The data of the last loadDataWithBaseURL call that Robolectric's WebView shadow recorded.
     */
    private fun html(id: Int) = shadowOf(screen.findViewById<WebView>(id)).lastLoadDataWithBaseURL.data

    /**
     * idle(50) runs after the lookup so that rows can be laid out before row() asks for a view
     * holder.
     */
    private fun list(id: Int) = screen.findViewById<RecyclerView>(id).also { idle(50) }

    /**
     * The !! fails if the position has no laid-out view holder, for example a row scrolled off
     * screen.
     */
    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * The data Uri of the next activity the app started, such as a browser intent.
     */
    private fun openedUrl() = nextStarted(main).data

    @Test
    fun j15HomeButtonsOpenTheirScreens() {
        openJ15(R.id.btn_j15_part_a)
        assertEquals(R.id.j15_home, nav.currentDestination!!.id)
        assertEquals("J15 Part A", text(R.id.text))
        // Each button is clicked from the J15 home, and back() returns there before the next one,
        // so the pairs do not depend on one another.
        mapOf(
            R.id.btn_calandar_events to R.id.calendar_of_events,
            R.id.btn_j15_tools to R.id.j15_tools,
            R.id.btn_j15_fee_schedule to R.id.j15_fee_schedules,
            R.id.btn_dme_j15_lcds to R.id.j15_lcds_policy_articles,
            R.id.btn_j15_news_pub to R.id.j15_news_publications,
            R.id.btn_j15_contact to R.id.contact,
            R.id.btn_j15_disaster_resources to R.id.disaster_resources
        ).forEach { (button, destination) ->
            click(button)
            assertEquals(destination, nav.currentDestination!!.id)
            back()
        }
    }

    @Test
    fun toolsShowTheirJurisdictionAndOpenEachTool() {
        openJ15(R.id.btn_j15_part_a, R.id.btn_j15_tools)
        assertEquals("J15 Part A", text(R.id.text))
        // Part A's tools screen shows all six tools, including both NCCI and reason search.
        mapOf(
            R.id.btn_adr_timeliness to R.id.adr_timeliness_calc,
            R.id.btn_appeals_timeliness to R.id.appeals_timeliness_calc,
            R.id.btn_mbi to R.id.mbi,
            R.id.btn_ncci to R.id.j15_ncci,
            R.id.btn_provider_enrollment to R.id.j15_provider_enrollment,
            R.id.btn_reason_search to R.id.j15_reason_search
        ).forEach { (button, destination) ->
            click(button)
            assertEquals(destination, nav.currentDestination!!.id)
            back()
        }

        openJ15(R.id.btn_j15_part_b, R.id.btn_j15_tools)
        assertEquals("J15 Part B", text(R.id.text))
        // Part B shows NCCI but hides reason search; Home Health & Hospice below shows the
        // reverse.
        assertTrue(screen.findViewById<View>(R.id.btn_ncci).visibility == View.VISIBLE)
        assertTrue(screen.findViewById<View>(R.id.btn_reason_search).visibility == View.GONE)

        openJ15(R.id.btn_j15_hhh, R.id.btn_j15_tools)
        assertEquals("J15 Home Health & Hospice", text(R.id.text))
        assertTrue(screen.findViewById<View>(R.id.btn_ncci).visibility == View.GONE)
        assertTrue(screen.findViewById<View>(R.id.btn_reason_search).visibility == View.VISIBLE)
    }

    @Test
    fun feeScheduleSearchOpensTheTableForStateYearAndCode() {
        openJ15(R.id.btn_j15_part_b, R.id.btn_j15_fee_schedule)
        val states = screen.findViewById<Spinner>(R.id.state_spinner)
        val years = screen.findViewById<Spinner>(R.id.quarter_spinner)
        val search = screen.findViewById<Button>(R.id.search_button)
        // Index 0 of each spinner is a prompt, and search stays disabled until both spinners are
        // off it.
        assertEquals(listOf("Select a State", "Kentucky", "Ohio"), (0 until states.count).map { states.getItemAtPosition(it) })
        assertEquals(listOf("Select a Year", "2024", "2025"), (0 until years.count).map { years.getItemAtPosition(it) })
        assertFalse(search.isEnabled)

        states.setSelection(1)
        idle()
        // A state alone is not enough; only once the year is chosen as well does search turn on.
        assertFalse(search.isEnabled)
        years.setSelection(2)
        idle()
        assertTrue(search.isEnabled)

        // The code narrows the table: the viewer holds the row for 99213 but none for 99214.
        screen.findViewById<EditText>(R.id.code_edittext).setText("99213")
        click(R.id.search_button)
        assertEquals(R.id.j15_fee_schedule_viewer, nav.currentDestination!!.id)
        assertTrue(html(R.id.webview).contains("<td>$85.41</td>"))
        assertFalse(html(R.id.webview).contains("99214"))
    }

    @Test
    fun lcdsFilterAndOpenTheirViewerAndLinks() {
        openJ15(R.id.btn_j15_part_a, R.id.btn_dme_j15_lcds)
        val search = screen.findViewById<SearchView>(R.id.searchview)
        // Both LCD rows show before any query.
        assertEquals(2, list(R.id.list).adapter!!.itemCount)
        search.setQuery("97598", false)
        // The filtered count is waited for, not read at once, and a code query leaves one row.
        waitFor { list(R.id.list).adapter!!.itemCount == 1 }
        assertEquals("Wound Care", (row(list(R.id.list), 0) as TextView).text.toString())
        search.setQuery("cardiac", false)
        // A word query matches the name regardless of case.
        waitFor { (row(list(R.id.list), 0) as TextView).text.toString() == "Cardiac Rehabilitation Programs" }

        row(list(R.id.list), 0).performClick()
        idle()
        assertEquals(R.id.j15_lcds_policy_article_viewer, nav.currentDestination!!.id)
        assertEquals("Cardiac Rehabilitation Programs", text(R.id.lcd_name))
        assertEquals("93797, 93798", text(R.id.hcpcs_codes))
        assertEquals("10/01/2015", text(R.id.original_effective_date))
        assertEquals("01/01/2025", text(R.id.revision_effective_date))
        click(R.id.view_lcd)
        // Each link opens its own URL through a started activity, not inside the app.
        assertEquals(Uri.parse("https://lcd.example/L34567"), openedUrl())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.view_policy_article).visibility)
        click(R.id.view_policy_article)
        assertEquals(Uri.parse("https://lcd.example/A56789"), openedUrl())

        // Back on the list, the search view is looked up again because the screen is a new view.
        back()
        screen.findViewById<SearchView>(R.id.searchview).setQuery("wound", false)
        waitFor { (row(list(R.id.list), 0) as TextView).text.toString() == "Wound Care" }
        row(list(R.id.list), 0).performClick()
        idle()
        assertEquals("Wound Care", text(R.id.lcd_name))
        // Wound Care has no policy article link, so its button is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.view_policy_article).visibility)
    }

    @Test
    fun ncciCodeGivesItsTableAndTheNoteOpensItsPage() {
        openJ15(R.id.btn_j15_part_b, R.id.btn_j15_tools, R.id.btn_ncci)
        // The note above the form opens an outside page.
        click(R.id.text1)
        assertEquals(Uri.parse("https://www.cms.gov/Medicare/Coding/NationalCorrectCodInitEd/index.html"), openedUrl())

        // The spaces around the code do not stop the match: the table shows 99213's pairs.
        screen.findViewById<EditText>(R.id.edit1).setText(" 99213 ")
        click(R.id.submit_button)
        assertEquals(R.id.j15_ncci_results, nav.currentDestination!!.id)
        // The results screen carries the jurisdiction name it was opened from.
        assertEquals("J15 Part B", text(R.id.text))
        assertTrue(html(R.id.webview).contains("<td>99213</td><td>36415</td>"))
        assertTrue(html(R.id.webview).contains("<td>99211</td>"))
        assertFalse(html(R.id.webview).contains("95908"))
    }

    @Test
    fun emptyNcciCodeSendsNothing() {
        openJ15(R.id.btn_j15_part_a, R.id.btn_j15_tools, R.id.btn_ncci)
        screen.findViewById<EditText>(R.id.edit1).setText("   ")
        // performClick is used instead of click() so the progress bar can be checked before
        // idle(); it is GONE, so no request was started.
        screen.findViewById<View>(R.id.submit_button).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.progress_bar).visibility)
        idle()
        assertEquals(R.id.j15_ncci, nav.currentDestination!!.id)
    }

    @Test
    fun providerEnrollmentListsTheApplicationsReceivedInTheRange() {
        openJ15(R.id.btn_j15_part_a, R.id.btn_j15_tools, R.id.btn_provider_enrollment)
        screen.findViewById<RadioButton>(R.id.npi).isChecked = true
        screen.findViewById<EditText>(R.id.edit1).setText("1234567893")
        // Clicking the field opens a DatePickerDialog; its month argument counts from zero, so
        // index 4 shows as month 05 in the field.
        click(R.id.edit2)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(2025, 4, 1)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        assertEquals("05/01/2025", text(R.id.edit2))
        click(R.id.btn_submit)

        assertEquals(R.id.j15_provider_enrollment_results, nav.currentDestination!!.id)
        val applications = list(R.id.recycler_view)
        assertEquals(1, applications.adapter!!.itemCount)
        val item = row(applications, 0)
        assertEquals("REF1002", item.findViewById<TextView>(R.id.text1).text.toString())
        assertEquals("In Review", item.findViewById<TextView>(R.id.text4).text.toString())
        // The details line stays hidden until the expand menu item, which the test calls through
        // onOptionsItemSelected with a RoboMenuItem.
        assertEquals(View.GONE, item.findViewById<View>(R.id.text5).visibility)
        fragment.onOptionsItemSelected(RoboMenuItem(R.id.action_expand_collapse))
        idle(50)
        // The row is fetched again because the expand may rebind the list's views.
        assertEquals(View.VISIBLE, row(list(R.id.recycler_view), 0).findViewById<View>(R.id.text5).visibility)
    }

    @Test
    fun providerSearchWithNonOkAnswerShowsItsDiagnostics() {
        openJ15(R.id.btn_j15_part_b, R.id.btn_j15_tools, R.id.btn_provider_enrollment)
        screen.findViewById<RadioButton>(R.id.ptan).isChecked = true
        screen.findViewById<EditText>(R.id.edit1).setText("999999")
        click(R.id.btn_submit)
        // A non-OK answer keeps the form shown and puts the server's text in a dialog.
        assertEquals(R.id.j15_provider_enrollment, nav.currentDestination!!.id)
        assertEquals("No applications found for PTAN 999999", dialogMessage)
    }

    @Test
    fun reasonSearchOpensOneCodeOrTheListOfSeveral() {
        openJ15(R.id.btn_j15_hhh, R.id.btn_j15_tools, R.id.btn_reason_search)
        screen.findViewById<EditText>(R.id.edit1).setText("37302")
        click(R.id.search_button)
        assertEquals(R.id.j15_reason_code_viewer, nav.currentDestination!!.id)
        assertEquals("Reason Code 37302", text(R.id.reason_code_text))
        assertTrue(html(R.id.web_view).contains("overlaps a previous period"))

        // The term typed first, then the choice of keyword.
        back()
        screen.findViewById<EditText>(R.id.edit1).setText("period")
        screen.findViewById<RadioButton>(R.id.keyword).isChecked = true
        click(R.id.search_button)
        // Several matches open the list, while the single code above went straight to the viewer.
        assertEquals(R.id.j15_reason_codes, nav.currentDestination!!.id)
        val codes = list(R.id.recycler_view)
        assertEquals(listOf("Reason Code 37302", "Reason Code 37303"),
            (0 until codes.adapter!!.itemCount).map { (row(codes, it) as TextView).text.toString() })
        // Tapping the second row opens the viewer for that row's code.
        row(codes, 1).performClick()
        idle()
        assertEquals(R.id.j15_reason_code_viewer, nav.currentDestination!!.id)
        assertEquals("Reason Code 37303", text(R.id.reason_code_text))
        assertTrue(html(R.id.web_view).contains("No notice of admission"))
    }

    @Test
    fun reasonSearchWithNoMatchSaysSo() {
        openJ15(R.id.btn_j15_part_a, R.id.btn_j15_tools, R.id.btn_reason_search)
        screen.findViewById<RadioButton>(R.id.keyword).isChecked = true
        screen.findViewById<EditText>(R.id.edit1).setText("hospice ")
        click(R.id.search_button)
        assertEquals(R.id.j15_reason_search, nav.currentDestination!!.id)
        // The dialog names the term without its trailing space.
        assertEquals("There is no reason code matching hospice", dialogMessage)
    }

    @Test
    fun lcdsTakeTypingBeforeTheirTableLoads() {
        openJ15(R.id.btn_j15_part_a)
        // Offline before the LCD screen opens, so the query is typed while no table has loaded and
        // the list keeps no adapter.
        offline(main)
        click(R.id.btn_dme_j15_lcds)
        screen.findViewById<SearchView>(R.id.searchview).setQuery("wound", false)
        assertNull(list(R.id.list).adapter)
    }

    @Test
    fun answersThatAreNotJsonShowTheDialog() {
        openJ15(R.id.btn_j15_part_a)
        answersNotJson()
        // Counts dialogs before and after the step and requires exactly one more.
        fun answered(step: () -> Unit) = dialogMessages().size.let { shown -> step(); assertEquals(shown + 1, dialogMessages().size) }
        for (button in listOf(R.id.btn_j15_fee_schedule, R.id.btn_dme_j15_lcds)) {
            answered { click(button) }
            back()
        }
        click(R.id.btn_j15_tools)
        for ((tool, send) in listOf(R.id.btn_ncci to R.id.submit_button, R.id.btn_provider_enrollment to R.id.btn_submit, R.id.btn_reason_search to R.id.search_button)) {
            click(tool)
            // Only the provider enrollment form has an npi radio; on the other tools findViewById
            // returns null and the ?. skips it.
            screen.findViewById<RadioButton>(R.id.npi)?.isChecked = true
            screen.findViewById<EditText>(R.id.edit1).setText("36415")
            answered { click(send) }
            back()
        }
    }

    @Test
    fun repliesThatComeAfterLeavingAScreenAreDropped() {
        openJ15(R.id.btn_j15_part_a)
        // Screens that ask as they open, and leave before the answer
        for (button in listOf(R.id.btn_j15_fee_schedule, R.id.btn_dme_j15_lcds)) {
            // Each of these screens sends its request as it opens, and leaveAtOnce wraps the click
            // that opens it.
            leaveAtOnce(main) { screen.findViewById<View>(button).performClick() }
        }
        // Forms whose answer opens the next screen
        click(R.id.btn_j15_fee_schedule)
        screen.findViewById<Spinner>(R.id.state_spinner).setSelection(1)
        screen.findViewById<Spinner>(R.id.quarter_spinner).setSelection(2)
        idle()
        // Both spinners are set first so that search is enabled and its click sends the fee
        // schedule request.
        leaveAtOnce(main) { screen.findViewById<View>(R.id.search_button).performClick() }
        click(R.id.btn_j15_tools)
        for ((tool, term, send) in listOf(Triple(R.id.btn_ncci, "93797", R.id.submit_button),
                Triple(R.id.btn_provider_enrollment, "1234567893", R.id.btn_submit), Triple(R.id.btn_reason_search, "31101", R.id.search_button))) {
            click(tool)
            screen.findViewById<RadioButton>(R.id.npi)?.isChecked = true
            screen.findViewById<EditText>(R.id.edit1).setText(term)
            leaveAtOnce(main) { screen.findViewById<View>(send).performClick() }
        }
        // Still on the tools screen: no late reply moved the app to a results screen.
        assertEquals(R.id.j15_tools, nav.currentDestination!!.id)
        // Each request was sent once, in the order the steps ran, with GetAnnouncements from
        // opening the Part A home.
        assertEquals(listOf("GetAnnouncements", "GetJ15FeeSchedulesSearchOptions", "GetJ15LCDTable", "GetJ15FeeSchedule", "GetJ15NCCIPTPTable",
            "GetJ15ProviderEnrollmentApplicationStatus", "GetJ15ReasonCodeSearchResult"), backend.asked)
    }
}
