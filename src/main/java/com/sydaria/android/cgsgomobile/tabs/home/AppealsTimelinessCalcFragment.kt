/*
 * Computes an appeal filing deadline from a notice date and the chosen level of appeal. The
 * spinner position is stored in selectedLevelOfAppeal, which sets the date instruction and clears
 * any earlier result. The picker stores the notice date in inputDate. The button adds a
 * level-specific number of days and shows a sentence with the date set in a heavier font. Spinner
 * positions 1 to 5 are the keys of every when in this class, so the array order and those branches
 * must stay in step. Tapping the link text opens the appeals page for the current jurisdiction.
 */
package com.sydaria.android.cgsgomobile.tabs.home

import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.util.Fonts
import com.sydaria.android.cgsgomobile.util.StringUtil
import com.sydaria.android.cgsgomobile.view.CustomTypefaceSpan
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class AppealsTimelinessCalcFragment : BaseFragment() {
    /**
     * These four views are assigned in onViewCreated before the spinner listener that writes to
     * them is attached.
     */
    private lateinit var dateInstructionText: TextView
    private lateinit var deadlineText1: TextView
    private lateinit var deadlineText2: TextView
    private lateinit var deadlineText3: TextView
    private var inputDate: Date? = null
    /**
     * 0 is the prompt row, and 1 to 5 are the appeal levels in spinner order.
     */
    private var selectedLevelOfAppeal = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_appeals_timeliness_calc, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.text).text =
            StringUtil.stringForJurisdiction(RESTClient.selectedJurisdiction)

        dateInstructionText = view.findViewById(R.id.text2)
        deadlineText1 = view.findViewById(R.id.text3)
        deadlineText2 = view.findViewById(R.id.text4)
        deadlineText3 = view.findViewById(R.id.textDeadline)

        // The position in this array is the level number used by numDaysToAdd, getDeadlineText and
        // getDateInstructionForSelection; index 0 is a prompt, not a level.
        val adapter = ArrayAdapter(
            requireActivity(),
            R.layout.simple_spinner_item,
            arrayOf(
                "Select Level of Appeal",
                "Level 1: Redetermination",
                "Level 2: Reconsideration",
                "Level 3: Administrative Law Judge Hearing",
                "Level 4: Appeals Council Review",
                "Level 5: Judicial Review"
            )
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        view.findViewById<Spinner>(R.id.spinner1).adapter = adapter
        view.findViewById<Spinner>(R.id.spinner1).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // An item was selected. You can retrieve the selected item using
                // parent.getItemAtPosition(pos)
                selectedLevelOfAppeal = position
                // Changing level clears the shown deadline and hides the deadline rows, so a
                // result computed for another level is never left on screen. The picked date is
                // kept.
                dateInstructionText.text = getDateInstructionForSelection(selectedLevelOfAppeal)
                deadlineText1.text = ""
                // INVISIBLE rather than GONE keeps the rows' layout space, so the screen does not
                // shift when a result appears.
                deadlineText2.visibility = View.INVISIBLE
                deadlineText3.visibility = View.INVISIBLE
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Nothing to do
            }
        }

        view.findViewById<EditText>(R.id.edit4).setOnClickListener {
            val now = Calendar.getInstance()
            val year = now.get(Calendar.YEAR)
            val month = now.get(Calendar.MONTH)
            val day = now.get(Calendar.DAY_OF_MONTH)
            val dialog = DatePickerDialog(
                requireActivity(),
                DatePickerDialog.OnDateSetListener { _, pickerYear, pickerMonth, pickerDay ->
                    val formatter = SimpleDateFormat("MM/dd/yyyy")
                    val newCal = GregorianCalendar(pickerYear, pickerMonth, pickerDay)
                    inputDate = newCal.time
                    val dateString = formatter.format(inputDate!!)
                    val editText = view.findViewById<EditText>(R.id.edit4)
                    editText.setText(dateString)
                },
                year,
                month,
                day
            )
            dialog.show()
        }

        view.findViewById<Button>(R.id.button1).setOnClickListener {
            // Both a real level and a picked date are required. The level check also keeps
            // getDeadlineText's empty else result, which would make the span index below negative,
            // from being used.
            if (selectedLevelOfAppeal > 0 && inputDate != null) {
                val calendar = Calendar.getInstance().apply {
                    // calculate deadline date
                    time = inputDate!!
                    // For example, level 2 adds 180 days to the notice date, and levels 3 to 5 add
                    // 60.
                    add(Calendar.DATE, numDaysToAdd())
                }
                val deadlineDate = calendar.time
                val formatter = SimpleDateFormat("EEEE, MM/dd/yyyy")
                val dateString = formatter.format(deadlineDate)

                // Show deadline
                val fullString = getDeadlineText(dateString)
                val builder = SpannableStringBuilder(fullString)
                // The split point is the full length minus the date length. If the date string is
                // 20 characters long, the last 20 characters get the medium face and the rest get
                // the regular face. This relies on every deadline sentence ending with the date.
                builder.setSpan(
                    CustomTypefaceSpan(Fonts.bryantProRegular),
                    0,
                    fullString.length - dateString.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                builder.setSpan(
                    CustomTypefaceSpan(Fonts.bryantProMedium),
                    fullString.length - dateString.length,
                    fullString.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                deadlineText1.text = builder
                deadlineText2.visibility = View.VISIBLE
                deadlineText3.visibility = View.VISIBLE
            }
        }

        // Opens the page with an ACTION_VIEW intent, so the handling app, typically a browser, is
        // chosen by the system.
        view.findViewById<TextView>(R.id.tap_text).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(levelOfAppealsUrl())
            startActivity(intent)
        }
    }

    /**
     * Each level branch ends with the date string, which the span split in the button handler
     * depends on.
     */
    private fun getDeadlineText(deadlineDateString: String): String {
        return when (selectedLevelOfAppeal) {
            1 -> "The Redetermination request must be received by: $deadlineDateString"
            2 -> "The Reconsideration request must be filed with the Qualified Independent Contractors (QICs) by: $deadlineDateString"
            3 -> "The Administrative Law Judge hearing request must be received by: $deadlineDateString"
            4 -> "The Appeals Council Review request must be received by: $deadlineDateString"
            5 -> "The Final Judicial Review request must be received by: $deadlineDateString"
            else -> ""
        }
    }

    /**
     * These are the days added to the notice date: 120 for level 1, 180 for level 2 and 60 for
     * levels 3 to 5. The 0 for the prompt row is never used, because the button requires a level
     * above 0.
     */
    private fun numDaysToAdd(): Int {
        return when (selectedLevelOfAppeal) {
            1 -> 120
            2 -> 180
            3, 4, 5 -> 60
            else -> 0
        }
    }

    /**
     * This when has no else branch, so it must cover every Jurisdiction constant, and a new
     * constant needs a branch here.
     */
    private fun levelOfAppealsUrl(): String {
        return when (RESTClient.selectedJurisdiction) {
            RESTClient.Jurisdiction.J15_PART_A ->
                "https://appeals-portal.example/parta/appeals/index.html"
            RESTClient.Jurisdiction.J15_PART_B ->
                "https://appeals-portal.example/partb/appeals/level_of_appeals.html"
            RESTClient.Jurisdiction.J15_HHH ->
                "https://appeals-portal.example/hhh/appeals/level_of_appeals.html"
            RESTClient.Jurisdiction.JB_DME ->
                "https://www.appeals-portal.example/jb/claims/appeals/5levels.html"
            RESTClient.Jurisdiction.JC_DME ->
                "https://www.appeals-portal.example/jc/claims/appeals/5levels.html"
        }
    }

    /**
     * Called from the spinner listener with the new position. Position 0 yields an empty string,
     * which clears the instruction.
     */
    private fun getDateInstructionForSelection(selection: Int): String {
        return when (selection) {
            1 -> "Enter the date of the initial determination notice (i.e. date of Medicare Remittance Advice):"
            2 -> "Enter the date of the notice of Redetermination decision letter:"
            3 -> "Enter the date of the Qualified Independent Contractors (QICs) Reconsideration notice:"
            4 -> "Enter the date of the Administrative Law Judge (ALJ) decision notice:"
            5 -> "Enter the date of the Department of Appeals Board (DAB) decision notice:"
            else -> ""
        }
    }

    override fun firebaseScreenName(): String {
        return "Appeals Timeliness Calculator"
    }
}
