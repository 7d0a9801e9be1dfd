/*
 * Shows the date 45 calendar days after a date the user picks, with the weekday, beneath
 * jurisdiction-specific labels. Tapping the date field opens a picker set to today. The chosen day
 * is stored in inputDate and echoed as MM/dd/yyyy. The button reads inputDate, adds 45 days and
 * writes the result into a second field. inputDate is the only state shared between the picker
 * callback and the button, so a deadline can only be shown after a date has been picked.
 */
package com.sydaria.android.cgsgomobile.tabs.home

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.util.StringUtil
import com.sydaria.android.cgsgomobile.view.ExpandableLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class ADRTimelinessCalcFragment : BaseFragment() {
    /**
     * Set only by the picker callback; while it is null the calculate button does nothing.
     */
    private var inputDate: Date? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_adr_timeliness_calc, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.text).text =
            StringUtil.stringForJurisdiction(RESTClient.selectedJurisdiction)

        view.findViewById<EditText>(R.id.edit3).setOnClickListener {
            // The picker always opens on today's date, not on the date picked earlier.
            val cal = Calendar.getInstance()
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)
            val dialog = DatePickerDialog(
                requireActivity(),
                DatePickerDialog.OnDateSetListener { _, pickerYear, pickerMonth, pickerDay ->
                    val formatter = SimpleDateFormat("MM/dd/yyyy")
                    // pickerMonth is zero-based like Calendar.MONTH, so it passes straight in; the
                    // time part is midnight local time.
                    val newCal = GregorianCalendar(pickerYear, pickerMonth, pickerDay)
                    inputDate = newCal.time
                    val dateString = formatter.format(inputDate!!)
                    val editText = view.findViewById<EditText>(R.id.edit3)
                    editText.setText(dateString)
                },
                year,
                month,
                day
            )
            dialog.show()
        }

        view.findViewById<Button>(R.id.button1).setOnClickListener {
            if (inputDate != null) {
                val calendar = Calendar.getInstance().apply {
                    // calculate deadline date
                    time = inputDate!!
                    // Adds calendar days and rolls over month and year ends. For example, day 20
                    // of a 31-day month followed by a 30-day month becomes day 4 two months later.
                    add(Calendar.DATE, 45)
                }
                val deadlineDate = calendar.time
                // EEEE prints the full weekday name in the default locale before the numeric date.
                val formatter = SimpleDateFormat("EEEE, MM/dd/yyyy")
                val dateString = formatter.format(deadlineDate)

                // Show deadline
                val editText = view.findViewById<EditText>(R.id.edit4)
                editText.setText(dateString)
            }
        }

        // The listener only swaps the plus and minus icon on the tap text to match the expanded
        // state.
        view.findViewById<ExpandableLayout>(R.id.expand_layout).onExpandListener =
            object : ExpandableLayout.OnExpandListener {
                override fun onExpand(expanded: Boolean) {
                    view.findViewById<TextView>(R.id.tap_text)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            if (expanded) R.drawable.ic_minus else R.drawable.ic_plus,
                            0,
                            0,
                            0
                        )
                }
            }

        // Only the two DME jurisdictions get the DME label; every other jurisdiction gets the J15
        // label.
        val isDME: Boolean = RESTClient.selectedJurisdiction == RESTClient.Jurisdiction.JB_DME ||
                RESTClient.selectedJurisdiction == RESTClient.Jurisdiction.JC_DME
        view.findViewById<TextView>(R.id.text2).text =
            if (isDME) {
                getString(R.string.label_adr_dme)
            } else {
                getString(R.string.label_adr_j15)
            }
    }

    override fun firebaseScreenName(): String {
        return "ADR Timeliness Calculator"
    }
}
