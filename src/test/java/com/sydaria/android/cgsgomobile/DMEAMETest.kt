/*
 * Tests the DME AME tool through the DMETest helpers. The category, HCPCS code, scenario and
 * sub-scenario spinners narrow one another, and each pick fetches new lists from the server;
 * Submit then opens the results screen, and a failed answer leaves the lists as they were. Each
 * select settles before the next step. waitFor polls the spinner items because a list fills only
 * when its reply arrives. Items are read through toString, so position 0 is the hint in every list
 * checked here.
 */
package com.sydaria.android.cgsgomobile

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test

class DMEAMETest : DMETest() {
    /** The texts shown on the results screen, row by row. */
    private fun rows(group: ViewGroup): List<String> = group.children.map { row ->
        if (row is TextView) row.text.toString() else (row as ViewGroup).children.joinToString(" | ") { (it as TextView).text }
    }.toList()

    @Test
    fun ameNarrowsEachListByTheOtherAndShowsTheModifiers() {
        // The form asks for its initial lists as it opens. The category list has three entries
        // (the hint plus two categories) only once that answer is in.
        tool(R.id.btn_ame)
        waitFor { items(R.id.category_spinner).size == 3 }
        // The hint plus the three codes of the initial answer. Submit stays off until a
        // sub-scenario list has loaded.
        assertEquals(listOf("Select a HCPCS Code", "E0250", "E0260", "E1390"), items(R.id.hcpcs_spinner))
        assertFalse(view<Button>(R.id.submit_button).isEnabled)

        // A category first: it narrows the HCPCS codes, whose pick loads the category's scenarios.
        select(R.id.category_spinner, 1)
        // Category 1 narrows the HCPCS list to the hint plus two codes.
        waitFor { items(R.id.hcpcs_spinner).size == 3 }
        select(R.id.hcpcs_spinner, 1)
        // Picking the first of the narrowed codes loads that category's two scenarios.
        waitFor { items(R.id.scenario_spinner) == listOf("Select a Scenario", "Rental", "Purchase") }
        assertFalse(view<Button>(R.id.submit_button).isEnabled)
        select(R.id.scenario_spinner, 1)
        waitFor { items(R.id.sub_scenario_spinner) == listOf("Select a Sub-Scenario", "Months 1 to 3", "Months 4 to 13") }
        // Submit turns on as soon as the sub-scenario list arrives, before any sub-scenario is
        // picked.
        assertTrue(view<Button>(R.id.submit_button).isEnabled)
        // Position 2 is Months 4 to 13, the sub-scenario the results must show.
        select(R.id.sub_scenario_spinner, 2)
        tap(R.id.submit_button)

        assertEquals(R.id.dme_ame_results, destination)
        assertEquals(listOf("Hospital Beds", "Rental", "Capped rental item: bill monthly."),
            listOf(R.id.text_category, R.id.text_scenario, R.id.text_notes).map { text(it) })
        val container = view<ViewGroup>(R.id.scroll_container)
        val shown = rows(container)
        // Only the picked sub-scenario's modifiers appear: KJ for months 4 to 13. No KH row and no
        // Months 1 to 3 row from the other sub-scenario.
        assertTrue("Sub-Scenario: Months 4 to 13" in shown)
        assertTrue(shown.containsAll(listOf("RR | Rental", "KJ | Capped rental, months 4 to 15", "General Information",
            "HCPCS Code | E0250", "HCPCS Description | Hospital bed, fixed height, with side rails, with mattress",
            "LCD Policy | L33820 - Hospital Beds and Accessories", "Policy Article | A52511 - Hospital Beds and Accessories - Policy Article")))
        assertFalse(shown.any { it.startsWith("KH") || it.endsWith("Months 1 to 3") })
        // The last two rows are the policy article and the LCD. A tap on each starts an activity
        // for its link, read back from the intent's data.
        container.children.last().performClick()
        assertEquals("https://www.example.com/pa/A52511", nextStarted(main).dataString)
        container.children.toList().let { it[it.size - 2] }.performClick()
        assertEquals("https://www.example.com/lcd/L33820", nextStarted(main).dataString)

        // Back on the form, Reset restores the initial lists; an HCPCS code first narrows the categories, and
        // another code then narrows them anew, its scenarios asked for without the category picked for the first.
        back()
        // Reset restores the initial lists: the hint plus three codes, the hint plus two
        // categories, and Submit off again.
        tap(R.id.reset_button)
        assertEquals(4, items(R.id.hcpcs_spinner).size)
        assertEquals(3, items(R.id.category_spinner).size)
        assertFalse(view<Button>(R.id.submit_button).isEnabled)
        select(R.id.hcpcs_spinner, 1)
        // Picking a code first narrows the categories to that code's one category.
        waitFor { items(R.id.category_spinner) == listOf("Select a Category", "Hospital Beds") }
        select(R.id.category_spinner, 1)
        waitFor { items(R.id.scenario_spinner) == listOf("Select a Scenario", "Rental", "Purchase") }
        // Position 3 is E1390. Picking it narrows the categories to Oxygen and puts the category
        // back on its hint. Its scenarios are asked for with no category picked.
        select(R.id.hcpcs_spinner, 3)
        // Both lists must have changed before the next step runs.
        waitFor { items(R.id.category_spinner) == listOf("Select a Category", "Oxygen") && items(R.id.scenario_spinner).size == 2 }
        // The category picked for E0250 is not carried over to the new code.
        assertEquals(0, view<Spinner>(R.id.category_spinner).selectedItemPosition)
        select(R.id.category_spinner, 1)
        waitFor { items(R.id.scenario_spinner) == listOf("Select a Scenario", "Stationary oxygen rental") }
        select(R.id.scenario_spinner, 1)
        // Submit is tapped without picking a sub-scenario, and the results still name the one
        // sub-scenario in the list.
        waitFor { items(R.id.sub_scenario_spinner).size == 2 }
        tap(R.id.submit_button)
        assertEquals(R.id.dme_ame_results, destination)
        assertEquals("Oxygen", text(R.id.text_category))
        assertTrue("Sub-Scenario: Initial certification" in rows(view(R.id.scroll_container)))
    }

    @Test
    fun ameNonOKAnswerShowsTheFailureDialogAndKeepsTheLists() {
        tool(R.id.btn_ame)
        waitFor { items(R.id.category_spinner).size == 3 }
        select(R.id.category_spinner, 1)
        waitFor { items(R.id.hcpcs_spinner).size == 3 }
        // Kept so the failure's dialog can be told apart from any dialog shown earlier.
        val before = dialog
        // Back to the hint: the server holds no category 0 and answers a non-OK Diagnostics.
        select(R.id.category_spinner, 0)
        // A new dialog shows the no-connection message, even though the server did answer.
        assertNotSame(before, dialog)
        assertEquals("Unable to reach the server. Please check your internet connection and try again.", dialogText)
        // The HCPCS list keeps the narrowing from category 1, and the progress bar is hidden
        // again.
        assertEquals(listOf("Select a HCPCS Code", "E0250", "E0260"), items(R.id.hcpcs_spinner))
        assertEquals(View.GONE, main.findViewById<View>(R.id.progress_bar).visibility)
    }
}
