/*
 * Drives the DME screens through the app's own UI under Robolectric. DMETest starts the app at a
 * DME jurisdiction's home and supplies helpers that act on the screen currently shown, then wait
 * until its request has finished. DMEJobsTest uses those helpers to check each screen's
 * navigation, contents, dialogs and requests. Every helper looks for views in the current fragment
 * of the selected NavHostFragment, so dmeHome must set main first. Actions that can send a request
 * end with settle, which runs the looper until the progress bar is no longer visible; typing does
 * not. The last tests read backend.asked to see which requests went out, and in what order.
 */
package com.sydaria.android.cgsgomobile

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.github.barteksc.pdfviewer.PDFView
import com.sydaria.android.cgsgomobile.api.DMEDrugFee
import com.sydaria.android.cgsgomobile.api.RESTClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Goes through the DME screens as a person does: Home, a DME jurisdiction, its home and tools. */
abstract class DMETest : AppTest() {
    /**
     * Set by dmeHome. Every other helper reads the screen through it.
     */
    lateinit var main: MainActivity

    /**
     * The selected tab's host: the activity's primary navigation fragment, cast to
     * NavHostFragment. destination and screen read through it on each call, so they always reflect
     * the tab shown at that moment.
     */
    private val host get() = main.supportFragmentManager.primaryNavigationFragment as NavHostFragment
    /**
     * The id of the current destination in the host's graph. The !! throws if no destination has
     * been reached yet.
     */
    val destination get() = host.navController.currentDestination!!.id
    /**
     * The fragment now shown in the host. The navigation library makes it the primary navigation
     * fragment of the host's child manager.
     */
    val screen: Fragment get() = host.childFragmentManager.primaryNavigationFragment!!

    /**
     * Looks for ids only inside the current screen's view, so an id used by the activity or by
     * another screen is not matched. requireView throws if the screen has no view yet.
     */
    fun <T : View> view(id: Int): T = screen.requireView().findViewById(id)
    /**
     * The text as a plain String, so it can be compared with string literals.
     */
    fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Reads every item through its toString, including the hint at position 0. A list can then be
     * compared with the texts a person sees.
     */
    fun items(spinner: Int) = view<Spinner>(spinner).let { s -> (0 until s.count).map { s.getItemAtPosition(it).toString() } }

    /**
     * A pick fires onItemSelected once, on the layout pass, as on a device: Robolectric's own Spinner.setSelection
     * also calls the listener at once, so the AME screen sent each request twice and a late duplicate answer hid the
     * progress bar while the next step's request was still out.
     */
    @Before
    fun realSpinnerSelection() { System.setProperty("robolectric.useRealSpinnerSelection", "true") }

    /**
     * Clears the property after each test, so later test classes get the default Spinner
     * behaviour.
     */
    @After
    fun shadowSpinnerSelection() { System.clearProperty("robolectric.useRealSpinnerSelection") }

    /** Lets the screen settle: fragments started, views laid out, the answer to its request handled. */
    fun settle() = waitFor { idle(20); main.findViewById<View>(R.id.progress_bar).visibility != View.VISIBLE }

    /**
     * tap, select, menu and back each end with settle, so the next line sees the screen after any
     * request it sent has been answered. Tests call performClick directly where they must look
     * before that.
     */
    fun tap(id: Int) = view<View>(id).performClick().also { settle() }
    /**
     * Only sets the text. Nothing is sent, so no settle follows.
     */
    fun type(id: Int, text: String) = view<EditText>(id).setText(text)
    fun select(id: Int, position: Int) = view<Spinner>(id).setSelection(position).also { settle() }
    /**
     * Clicks the options-menu item through the activity's shadow, as a tap on the action bar
     * would.
     */
    fun menu(id: Int) = shadowOf(main).clickMenuItem(id).also { settle() }
    /**
     * Back pops the current destination; settle then waits for the screen it returns to.
     */
    fun back() = main.onBackPressed().also { settle() }

    /** The chooser's intent, of the activity the screen started last. */
    fun shared(): Intent = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT)!!

    /**
     * The most recent dialog shown anywhere in the test, which may be one from an earlier step. A
     * test compares it with an earlier value to tell a new dialog apart.
     */
    val dialog: android.app.Dialog? get() = ShadowDialog.getLatestDialog()
    /**
     * With no dialog or no message view, the ?. chain yields null, and toString turns it into the
     * text "null". A missing dialog then fails an equality check instead of throwing.
     */
    val dialogText get() = dialog?.findViewById<TextView>(android.R.id.message)?.text.toString()

    /**
     * Starts the app, taps a jurisdiction button on Home (Jurisdiction B DME unless another is
     * given) and waits for the answer. Each test in this file and in DMEAMETest begins here,
     * directly or through tool.
     */
    fun dmeHome(jurisdiction: Int = R.id.btn_jb_dme) {
        main = startApp()
        main.findViewById<View>(jurisdiction).performClick()
        settle()
    }

    /**
     * Opens one tool from the DME Tools screen of Jurisdiction B DME.
     */
    fun tool(button: Int) {
        dmeHome()
        tap(R.id.btn_dme_tools)
        tap(button)
    }

    /**
     * Only rows the RecyclerView has laid out have a view holder. The !! throws for any other
     * position.
     */
    fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    /** A finger put down on a row, as when a scroll starts there: the row shows its highlight. */
    fun RecyclerView.touch(position: Int) {
        // A single ACTION_DOWN at the row's corner, with no up or cancel event, so the row stays
        // touched.
        row(position).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // Runs the main looper 400 ms ahead, so work posted with a delay by the touch runs before
        // the rows are read.
        idle(400)
    }

    /** The rows shown with the touch highlight. */
    fun RecyclerView.highlighted() = (0 until adapter!!.itemCount).filter {
        (row(it).findViewById<TextView>(android.R.id.text1).background as? ColorDrawable)?.color == main.getColor(R.color.rowSelectedBackground)
    }
}

class DMEJobsTest : DMETest() {

    @Test
    fun dmeHomeButtonsOpenTheirScreens() {
        dmeHome(R.id.btn_jc_dme)
        // The Jurisdiction C button moves the RESTClient's jurisdiction away from the J15 Part A
        // that hostStart set.
        assertEquals(RESTClient.Jurisdiction.JC_DME, RESTClient.selectedJurisdiction)
        assertEquals("Jurisdiction C DME", text(R.id.text))
        // Each home button must open its own destination, and back must return to dme_home every
        // time.
        mapOf(
            R.id.btn_calandar_events to R.id.calendar_of_events, R.id.btn_dme_tools to R.id.dme_tools,
            R.id.btn_dmepos_fee_schedule to R.id.dmepos_fee_schedules, R.id.btn_dme_drug_pharmacy_fees to R.id.dme_drug_pharmacy_fees,
            R.id.btn_dme_j15_lcds to R.id.dme_lcds_policy_articles, R.id.btn_dme_physician_letters to R.id.physician_letters,
            R.id.btn_dme_contact to R.id.contact, R.id.btn_dme_disaster_resources to R.id.disaster_resources
        ).forEach { (button, screen) ->
            tap(button)
            // Checked right after the tap's settle, so the destination is the screen the button
            // opened.
            assertEquals(screen, destination)
            back()
            assertEquals(R.id.dme_home, destination)
        }
    }

    @Test
    fun dmeToolsShowTheJurisdictionAndOpenEachTool() {
        dmeHome()
        tap(R.id.btn_dme_tools)
        assertEquals("Jurisdiction B DME", text(R.id.text))
        // The same check for the seven tools. Here back is not checked; only that each tap lands
        // on its own tool.
        mapOf(
            R.id.btn_adr_timeliness to R.id.adr_timeliness_calc, R.id.btn_appeals_timeliness to R.id.appeals_timeliness_calc,
            R.id.btn_ame to R.id.dme_ame, R.id.btn_claim_denial to R.id.dme_claim_denial, R.id.btn_dme_wizard to R.id.dme_cgs_wizard,
            R.id.btn_hcpcs_lookup to R.id.dme_hcpcs_lookup, R.id.btn_keky to R.id.dme_keky
        ).forEach { (button, screen) ->
            tap(button)
            assertEquals(screen, destination)
            back()
        }
    }

    @Test
    fun cgsWizardShowsTheClaimAndItsLines() {
        tool(R.id.btn_dme_wizard)
        // A 14-character CCN, the length the wizard accepts (the next test tries 13).
        type(R.id.code_edittext, "21234567890123")
        tap(R.id.submit_button)
        assertEquals(R.id.dme_cgs_wizard_results, destination)
        assertEquals("CCN: 21234567890123", text(R.id.ccn_text))
        assertEquals("NPI: 1234567890", text(R.id.npi_text))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE),
            listOf(R.id.btn_claim_line_1, R.id.btn_claim_line_2, R.id.btn_claim_line_3).map { view<Button>(it).visibility })
        assertEquals("E0250", text(R.id.procedure_code_text))
        assertEquals("Denied", text(R.id.claim_decision_text))
        assertTrue(text(R.id.decision_details_text).contains("A. - The records do not show"))
        assertTrue(text(R.id.decision_details_text).contains("Hospital Beds LCD"))

        tap(R.id.btn_claim_line_2)
        assertEquals(listOf("1", "E0271", "01/02/2024", "01/31/2024", "$40.00", "Allowed", ""),
            listOf(R.id.number_of_services_text, R.id.procedure_code_text, R.id.service_from_text, R.id.service_to_text,
                R.id.submitted_charge_text, R.id.claim_decision_text, R.id.decision_details_text).map { text(it) })

        // Share starts a chooser. shared() unwraps the intent inside it, whose HTML body marks the
        // labels and the reason letter in strong tags.
        menu(R.id.action_share)
        val mail = shared().getStringExtra(Intent.EXTRA_HTML_TEXT)!!
        assertTrue(mail.contains("<strong>CCN:</strong> 21234567890123"))
        assertTrue(mail.contains("<strong>A.</strong> - The records do not show"))
    }

    @Test
    fun cgsWizardRejectsAWrongLengthAndReportsAnUnknownCCN() {
        tool(R.id.btn_dme_wizard)
        // Thirteen characters, one short: a dialog shows and the screen stays on the form.
        type(R.id.code_edittext, "2123456789012")
        tap(R.id.submit_button)
        assertEquals("The Claim Control Number (CCN) must be 14 characters long.", dialogText)
        assertEquals(R.id.dme_cgs_wizard, destination)

        // The right length but no claim on the server. The message names the CCN, and again the
        // screen does not change.
        type(R.id.code_edittext, "99999999999999")
        tap(R.id.submit_button)
        assertEquals("No claim found for CCN 99999999999999", dialogText)
        assertEquals(R.id.dme_cgs_wizard, destination)
    }

    @Test
    fun claimDenialListsResolutionsThatExpand() {
        tool(R.id.btn_claim_denial)
        assertEquals("Jurisdiction B DME", text(R.id.text))
        // Reason code 16 gives two resolutions. Each row shows a reason code, a remark code and a
        // message, with its details below.
        type(R.id.search_edittext, "16")
        tap(R.id.search_button)
        assertEquals(R.id.dme_claim_denial_results, destination)
        val list = view<RecyclerView>(R.id.list)
        assertEquals(2, list.adapter!!.itemCount)
        val first = list.row(0)
        assertEquals(listOf("16", "M51", "Missing or invalid procedure code."),
            listOf(R.id.reason_code, R.id.remark_code, R.id.remit_message).map { first.findViewById<TextView>(it).text.toString() })
        assertTrue(first.findViewById<TextView>(R.id.details).text.startsWith("Check the HCPCS code on the claim."))

        // Reads a row's details visibility at the moment it is called, so each check sees the rows
        // as they are then.
        val details = { row: Int -> list.row(row).findViewById<View>(R.id.details).visibility }
        // Expanding only row 1 leaves row 0 collapsed.
        list.row(1).findViewById<View>(R.id.expand_layout).performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(details(0), details(1)))
        // With the rows mixed, the first expand/collapse-all expands every row, and the second
        // collapses them all.
        menu(R.id.action_expand_collapse)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(details(0), details(1)))
        menu(R.id.action_expand_collapse)
        assertEquals(listOf(View.GONE, View.GONE), listOf(details(0), details(1)))

        // Details with an image that is neither bundled icon.
        back()
        // Code 50's details hold an image that is neither bundled icon, and the details text still
        // shows.
        type(R.id.search_edittext, "50")
        tap(R.id.search_button)
        assertTrue(view<RecyclerView>(R.id.list).row(0).findViewById<TextView>(R.id.details).text.startsWith("See the LCD"))
    }

    @Test
    fun hcpcsLookupShowsTheDescription() {
        tool(R.id.btn_hcpcs_lookup)
        assertEquals("Jurisdiction B DME", text(R.id.text))
        // Lower case with a trailing space: the shown code is trimmed but keeps its case.
        type(R.id.search_edittext, "e1390 ")
        tap(R.id.search_button)
        assertEquals(View.VISIBLE, view<View>(R.id.result_container).visibility)
        assertEquals("e1390", text(R.id.hcpcs_text))
        assertTrue(text(R.id.description_text).startsWith("Oxygen concentrator"))

        // A blank term sends nothing and leaves the last answer showing.
        type(R.id.search_edittext, "  ")
        view<View>(R.id.search_button).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.progress_bar).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.result_container).visibility)
    }

    @Test
    fun kekyShowsTheLongTimePeriodOfAnAccessoryOnABase() {
        tool(R.id.btn_keky)
        assertEquals("Jurisdiction B DME", text(R.id.text))
        // The time-period list fills from a request: the hint plus three periods.
        waitFor { items(R.id.spinner1).size == 4 }
        // Position 2 leads to a server answer for the accessory and base codes typed next.
        select(R.id.spinner1, 2)
        type(R.id.edit1, "e0950")
        type(R.id.edit2, "K0001")
        tap(R.id.search_button)
        assertEquals(View.VISIBLE, view<View>(R.id.results).visibility)
        assertEquals("Use the KE modifier on the accessory E0950.", text(R.id.results))
    }

    @Test
    fun kekyNotAppropriatePeriodAnswersAtOnce() {
        tool(R.id.btn_keky)
        waitFor { items(R.id.spinner1).size == 4 }
        // Position 3 shows the not-appropriate answer at once, on the pick itself, with no search.
        select(R.id.spinner1, 3)
        assertEquals("The KE and/or KY modifier are not appropriate.", text(R.id.results))
        type(R.id.edit1, "E0950")
        type(R.id.edit2, "K0001")
        // Search then sends nothing: the progress bar is not showing right after the click, and
        // the same answer stays.
        view<View>(R.id.search_button).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.progress_bar).visibility)
        assertEquals("The KE and/or KY modifier are not appropriate.", text(R.id.results))
    }

    @Test
    fun dmeposFeeScheduleOpensTheTableOfTheStateAndQuarter() {
        dmeHome()
        tap(R.id.btn_dmepos_fee_schedule)
        // Waits for the quarters, the hint plus two. The states list is already filled by then.
        waitFor { items(R.id.quarter_spinner).size == 3 }
        assertEquals(listOf("Select the State", "Kentucky", "Ohio"), items(R.id.state_spinner))
        assertFalse(view<Button>(R.id.search_button).isEnabled)
        select(R.id.state_spinner, 1)
        select(R.id.quarter_spinner, 1)
        // Search turns on only once both a state and a quarter are picked.
        assertTrue(view<Button>(R.id.search_button).isEnabled)
        // E02 acts as a code prefix: the table holds E0250 but no E1390 row.
        type(R.id.code_edittext, "E02")
        tap(R.id.search_button)
        assertEquals(R.id.dmepos_fee_schedule_viewer, destination)
        // The HTML the viewer loaded into its WebView, read from the WebView's shadow.
        val table = shadowOf(view<WebView>(R.id.webview)).lastLoadDataWithBaseURL.data
        assertTrue(table.contains("<td>E0250</td><td>NU</td><td>1,210.40</td>"))
        assertFalse(table.contains("E1390") || table.contains("1,190.10"))
    }

    @Test
    fun drugFeesLoadTheFirstQuarterFilterAndShowAFee() {
        dmeHome()
        tap(R.id.btn_dme_drug_pharmacy_fees)
        val list = view<ListView>(R.id.list)
        // Three fees once the first quarter's list has loaded. The note names the date they take
        // effect.
        waitFor { list.adapter?.count == 3 }
        assertEquals("Fees effective April 1, 2024.", text(R.id.note_label))

        val search = view<SearchView>(R.id.searchview)
        // Each query filters by name or by code: albuterol, and q05 in another case than Q0513,
        // each leave one row.
        search.setQuery("albuterol", false)
        waitFor { list.adapter.count == 1 }
        search.setQuery("q05", false)
        waitFor { list.adapter.count == 1 && (list.adapter.getItem(0) as DMEDrugFee).code == "Q0513" }
        // A tap on the row, with no row view passed, shows its fee in a dialog.
        list.performItemClick(null, 0, 0)
        assertEquals("Fee: 24.00", dialogText)
        // Clearing the query brings back all three rows. The second row has a dosage, shown above
        // its fee.
        search.setQuery("", false)
        waitFor { list.adapter.count == 3 }
        list.performItemClick(null, 1, 0)
        assertEquals("Dosage: 0.5 mg\nFee: 2.13", dialogText)
    }

    @Test
    fun lcdsFilterAndOpenTheViewerWithItsLinks() {
        dmeHome()
        tap(R.id.btn_dme_j15_lcds)
        val list = view<RecyclerView>(R.id.list)
        waitFor { list.adapter?.itemCount == 3 }
        // Touching rows 0, 1 and then 0 again leaves only row 0 highlighted, so only one touch
        // highlight shows at a time.
        listOf(0, 1, 0).forEach { list.touch(it) }
        assertEquals(listOf(0), list.highlighted())
        val search = view<SearchView>(R.id.searchview)
        // Each query matches one LCD: by its name, by one of its HCPCS codes, or by one of its
        // modifiers.
        listOf("oxygen" to "Oxygen and Oxygen Equipment (L33797)", "a4239" to "Glucose Monitors (L33822)",
            "gz" to "Hospital Beds and Accessories (L33820)").forEach { (query, lcd) ->
            search.setQuery(query, false)
            // idle(20) inside the condition runs the looper between polls, so the filter's result
            // reaches the list.
            waitFor { idle(20); list.adapter!!.itemCount == 1 }
            assertEquals(lcd, list.row(0).findViewById<TextView>(android.R.id.text1).text.toString())
        }
        // The one remaining row opens its viewer, and settle waits for that screen's request.
        list.row(0).performClick()
        settle()
        assertEquals(R.id.dme_lcds_policy_article_viewer, destination)
        assertEquals(listOf("Hospital Beds and Accessories (L33820)", "E0250, E0260, E0271", "KX, GA, GZ", "10/01/2015", "01/01/2024"),
            listOf(R.id.lcd_name, R.id.hcpcs_codes, R.id.hcpcs_modifiers, R.id.original_effective_date, R.id.revision_effective_date).map { text(it) })
        // Each button starts an activity whose intent data is the LCD's or the policy article's
        // link.
        tap(R.id.view_lcd)
        assertEquals("https://www.example.com/lcd/L33820", nextStarted(main).dataString)
        tap(R.id.view_policy_article)
        assertEquals("https://www.example.com/pa/A52511", nextStarted(main).dataString)
    }

    @Test
    fun physicianLetterOpensItsPdfAndSharesItsUrl() {
        dmeHome()
        tap(R.id.btn_dme_physician_letters)
        val list = view<RecyclerView>(R.id.list)
        // Two letters. The second row's title is checked before the highlight check.
        waitFor { idle(20); list.adapter?.itemCount == 2 }
        assertEquals("Oxygen: Letter to Physicians", list.row(1).findViewById<TextView>(android.R.id.text1).text.toString())
        listOf(0, 1, 0).forEach { list.touch(it) }
        assertEquals(listOf(0), list.highlighted())
        list.row(1).performClick()
        settle()
        assertEquals(R.id.physician_letter_viewer, destination)
        val pdf = view<PDFView>(R.id.pdf_view).documentBytes!!
        // The bytes handed to the viewer start with the PDF file header.
        assertEquals("%PDF", String(pdf, 0, 4))
        menu(R.id.action_share)
        // The shared HTML ends with the letter's file URL on the test backend.
        assertTrue(shared().getStringExtra(Intent.EXTRA_HTML_TEXT)!!.endsWith("${backend.root}/files/oxygen.pdf"))
    }

    @Test
    fun offlineScreensTakeTypingAndStopTheirPullToRefresh() {
        dmeHome()
        // Takes every network down after Home's request, so each screen below meets no connection.
        offline(main)
        for (button in listOf(R.id.btn_dme_drug_pharmacy_fees, R.id.btn_dme_j15_lcds)) {
            tap(button)
            view<SearchView>(R.id.searchview).setQuery("oxygen", false)
            // The search box still takes a query offline, and a pull to refresh stops at once.
            assertFalse(pullToRefresh(main).isRefreshing)
            back()
        }
        tap(R.id.btn_dme_tools)
        tap(R.id.btn_keky)
        assertFalse(pullToRefresh(main).isRefreshing)
        // Only the request made before going offline reached the server; none of these screens
        // sent one.
        assertEquals(listOf("GetAnnouncements"), backend.asked)
    }

    @Test
    fun answersThatAreNotJsonShowTheDialog() {
        dmeHome()
        // From here on, every API answers 200 with a PDF body, which cannot be read as JSON.
        answersNotJson()
        val expected = mutableListOf<String>()
        // Runs a step, then requires the dialogs shown so far to be exactly the expected ones.
        // Each step must therefore add one dialog and no more.
        fun answered(step: () -> Unit, message: String = noConnection(main)) {
            step()
            expected.add(message)
            assertEquals(expected, dialogMessages())
        }
        for (button in listOf(R.id.btn_dme_drug_pharmacy_fees, R.id.btn_dmepos_fee_schedule, R.id.btn_dme_j15_lcds, R.id.btn_dme_physician_letters)) {
            answered({ tap(button) })
            back()
        }
        tap(R.id.btn_dme_tools)
        for (button in listOf(R.id.btn_keky, R.id.btn_ame)) {
            answered({ tap(button) })
            back()
        }
        tap(R.id.btn_dme_wizard)
        type(R.id.code_edittext, "21234567890123")
        // The wizard reports such an answer with its no-data message instead of the no-connection
        // one.
        answered({ tap(R.id.submit_button) }, main.getString(R.string.message_ccn_no_data))
        back()
        for (button in listOf(R.id.btn_claim_denial, R.id.btn_hcpcs_lookup)) {
            tap(button)
            type(R.id.search_edittext, "16")
            answered({ tap(R.id.search_button) })
            back()
        }
    }

    @Test
    fun repliesThatComeAfterLeavingAScreenAreDropped() {
        dmeHome()
        // Screens that ask as they open, and leave before the answer
        for (button in listOf(R.id.btn_dme_drug_pharmacy_fees, R.id.btn_dmepos_fee_schedule, R.id.btn_dme_j15_lcds, R.id.btn_dme_physician_letters)) {
            // leaveAtOnce pops each screen before its answer arrives, then lets the answer through
            // to the screen that is gone.
            leaveAtOnce(main) { view<View>(button).performClick() }
        }
        tap(R.id.btn_dme_tools)
        for (button in listOf(R.id.btn_keky, R.id.btn_ame)) {
            leaveAtOnce(main) { view<View>(button).performClick() }
        }
        // Forms whose answer fills the screen or opens the next
        fun send(tool: Int, field: Int, term: String, button: Int) {
            tap(tool)
            type(field, term)
            leaveAtOnce(main) { view<View>(button).performClick() }
        }
        // Each form: open the tool, type a term, press send, and leave at once.
        send(R.id.btn_dme_wizard, R.id.code_edittext, "21234567890123", R.id.submit_button)
        send(R.id.btn_claim_denial, R.id.search_edittext, "16", R.id.search_button)
        send(R.id.btn_hcpcs_lookup, R.id.search_edittext, "E1390", R.id.search_button)
        tap(R.id.btn_keky)
        select(R.id.spinner1, 2)
        type(R.id.edit1, "E0950")
        type(R.id.edit2, "K0001")
        // The KE/KY search is sent from the period at position 2, which asks the server.
        leaveAtOnce(main) { view<View>(R.id.search_button).performClick() }
        // No late answer navigated anywhere: the user is still on DME Tools.
        assertEquals(R.id.dme_tools, destination)
        // drop(1) skips Home's request. Then comes exactly one request per step, in order, so no
        // screen asked twice, and none asked again after its answer was dropped.
        assertEquals(listOf("GetDMEDrugFeesCSVLinks", "GetDMEPOSFeeSchedulesSearchOptions", "GetDMELCDTable", "GetDMEPhysicianLetters",
            "GetDMEKEKYModifiersTimePeriods", "GetDMEAMEInitialSearchOptions", "GetDMEClaimInformation", "GetDMEClaimDenialResolution",
            "GetDMEHCPCSDescription", "GetDMEKEKYModifiersCombo"), backend.asked.drop(1))
    }
}
