package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.ClaimLine
import com.sydaria.android.cgsgomobile.api.GetDMEClaimInformationResponse
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.util.Fonts
import com.sydaria.android.cgsgomobile.view.CustomTypefaceSpan

class DMECGSWizardResultsFragment : BaseFragment() {
    /**
     * Set in onViewCreated from the "claimInformation" argument. share also reads the CCN, NPI and
     * decision fields from it.
     */
    private lateinit var _claimInfo: GetDMEClaimInformationResponse
    /**
     * Numeric form of the response type. The value 3 selects completed-claim fields everywhere.
     * share also tests for values below 3, so a type above 3 gets the Decision column but neither
     * the decision line nor the education section.
     */
    private var _responseType: Int = 0
    /**
     * Holds completedClaimLines for type 3 and claimLines otherwise. The index into this list
     * matches the index into _buttons.
     */
    private lateinit var _claimLines: List<ClaimLine>

    /**
     * Twelve line buttons in display order, so that button i shows _claimLines[i].
     */
    private lateinit var _buttons: Array<Button>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the share action never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_dme_cgs_wizard_results, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        when(item.itemId) {
            // The share item is consumed here by returning true. Any other item falls through to
            // the superclass.
            R.id.action_share -> {
                share()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        return inflater.inflate(R.layout.fragment_dme_cgs_wizard_results, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The argument must be present, because a null result fails the cast to the non-null
        // response type and onViewCreated throws.
        _claimInfo = arguments?.getSerializable("claimInformation") as GetDMEClaimInformationResponse

        view.findViewById<TextView>(R.id.ccn_text).text = String.format(getString(R.string.ccn_format), _claimInfo.ccn)
        view.findViewById<TextView>(R.id.npi_text).text = String.format(getString(R.string.npi_format), _claimInfo.npi)

        _responseType = _claimInfo.responseType.toInt()
        _claimLines = if (_responseType == 3) _claimInfo.completedClaimLines else _claimInfo.claimLines

        // The second row holds buttons seven to twelve and is shown only when there are more than
        // six lines. For example, with 7 lines the row is visible and only its first button is
        // shown.
        view.findViewById<LinearLayout>(R.id.claim_lines_row_2).visibility =
                if (_claimLines.size > 6) View.VISIBLE else View.GONE

        _buttons = arrayOf(
                view.findViewById<Button>(R.id.btn_claim_line_1),
                view.findViewById<Button>(R.id.btn_claim_line_2),
                view.findViewById<Button>(R.id.btn_claim_line_3),
                view.findViewById<Button>(R.id.btn_claim_line_4),
                view.findViewById<Button>(R.id.btn_claim_line_5),
                view.findViewById<Button>(R.id.btn_claim_line_6),
                view.findViewById<Button>(R.id.btn_claim_line_7),
                view.findViewById<Button>(R.id.btn_claim_line_8),
                view.findViewById<Button>(R.id.btn_claim_line_9),
                view.findViewById<Button>(R.id.btn_claim_line_10),
                view.findViewById<Button>(R.id.btn_claim_line_11),
                view.findViewById<Button>(R.id.btn_claim_line_12))

        // Each listener captures its own index i. Buttons at or beyond the line count are hidden,
        // and any line past the twelfth has no button.
        for (i in _buttons.indices) {
            _buttons[i].setOnClickListener {
                loadClaimLine(i)
            }

            _buttons[i].visibility = if (i < _claimLines.size) View.VISIBLE else View.GONE
        }

        // Shows the first line by default. With an empty list the guard in loadClaimLine returns,
        // so the detail views keep their layout contents.
        loadClaimLine(0)
    }

    private fun loadClaimLine(claimLineIndex: Int) {
        // Ignores any index with no matching line, so hidden buttons and an empty list change
        // nothing.
        if (_claimLines.size <= claimLineIndex) {
            return
        }

        // Resets every button to the unselected background before highlighting the chosen one, so
        // exactly one button looks selected.
        for (i in _buttons.indices) {
            _buttons[i].background = resources.getDrawable(R.drawable.btn_claim_line_unselected, null)
        }

        _buttons[claimLineIndex].background = resources.getDrawable(R.drawable.btn_claim_line_selected, null)

        val claimLine = _claimLines[claimLineIndex]

        // view!! assumes the fragment's view exists, which holds when this runs from onViewCreated
        // or from a button click.
        view!!.findViewById<TextView>(R.id.number_of_services_text).text = claimLine.numberOfServices
        view!!.findViewById<TextView>(R.id.procedure_code_text).text = claimLine.procedureCode

        // Type 3 lines carry fromDate, thruDate and submitted in place of serviceFrom, serviceTo
        // and submittedCharge.
        view!!.findViewById<TextView>(R.id.service_from_text).text =
                if (_responseType == 3) claimLine.fromDate else claimLine.serviceFrom

        view!!.findViewById<TextView>(R.id.service_to_text).text =
                if (_responseType == 3) claimLine.thruDate else claimLine.serviceTo

        view!!.findViewById<TextView>(R.id.submitted_charge_text).text =
                if (_responseType == 3) claimLine.submitted else claimLine.submittedCharge

        // The allowed amount and its row appear only for type 3. The decision and its row appear
        // only for other types.
        view!!.findViewById<TextView>(R.id.allowed_amount_text).text =
                if (_responseType == 3) claimLine.allowed else ""

        view!!.findViewById<LinearLayout>(R.id.allowed_amount_row).visibility =
                if (_responseType == 3) View.VISIBLE else View.GONE

        view!!.findViewById<TextView>(R.id.claim_decision_text).text = if (_responseType == 3) "" else claimLine.decision

        view!!.findViewById<LinearLayout>(R.id.claim_decision_row).visibility =
                if (_responseType == 3) View.GONE else View.VISIBLE

        // Clears the old line's text before the new spans are built.
        view!!.findViewById<TextView>(R.id.decision_details_text).text = ""

        val decisionDetailsText = SpannableStringBuilder()

        // The builder starts empty, so the heading span runs from 0 to its current length.
        if (!claimLine.denialReasons.isNullOrEmpty()) {
            decisionDetailsText.append("Claim Denial Reasons")
            decisionDetailsText.setSpan(CustomTypefaceSpan(Fonts.bryantProMedium),
                    0,
                    decisionDetailsText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            decisionDetailsText.append("\n")

            // Worked example: the 20-character heading plus a newline puts start at 21. A letter
            // of length 2 then gets the medium span from 21 to 23.
            var start = decisionDetailsText.length

            claimLine.denialReasons.forEach { denialReason ->
                decisionDetailsText.append(denialReason.denialLetter)
                decisionDetailsText.setSpan(CustomTypefaceSpan(Fonts.bryantProMedium),
                        start,
                        start + denialReason.denialLetter.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Moves start past the letter so the regular span covers the separator, the
                // description and the trailing newline.
                start = decisionDetailsText.length
                decisionDetailsText.append(" - ")
                decisionDetailsText.append(denialReason.denialDescription)
                decisionDetailsText.append("\n")
                decisionDetailsText.setSpan(CustomTypefaceSpan(Fonts.bryantProRegular),
                        start,
                        decisionDetailsText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // The education block is added whether or not denial reasons exist, always starting with a
        // blank line.
        if (!claimLine.educationalLinks.isNullOrEmpty()) {
            decisionDetailsText.append("\n")

            var start = decisionDetailsText.length
            decisionDetailsText.append("Education")
            decisionDetailsText.setSpan(CustomTypefaceSpan(Fonts.bryantProMedium),
                    start,
                    decisionDetailsText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            decisionDetailsText.append("\n")

            start = decisionDetailsText.length
            decisionDetailsText.append("Procedure Code: ")
            decisionDetailsText.append(claimLine.procedureCode)
            decisionDetailsText.append("\n\n")
            decisionDetailsText.setSpan(CustomTypefaceSpan(Fonts.bryantProRegular),
                    start,
                    decisionDetailsText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // Each link's text, without its newline, becomes a ClickableSpan that opens the link's
            // URL in a viewer activity.
            claimLine.educationalLinks.forEach { link ->
                start = decisionDetailsText.length
                decisionDetailsText.append(link.text)
                // Tapping the link text opens the educational page
                decisionDetailsText.setSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url)))
                            }
                        },
                        start,
                        decisionDetailsText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                decisionDetailsText.append("\n")
            }
        }

        view!!.findViewById<TextView>(R.id.decision_details_text).text = decisionDetailsText
        // LinkMovementMethod is required for taps on the ClickableSpans to reach onClick.
        view!!.findViewById<TextView>(R.id.decision_details_text).movementMethod = LinkMovementMethod.getInstance()
    }

    private fun share() {
        // Builds an HTML body by string concatenation. Values from the response are inserted
        // unescaped.
        var msg = "<html><head></head><body>"

        msg += "<p><strong>CCN:</strong> ${_claimInfo.ccn}</p>"
        msg += "<p><strong>Provider NPI:</strong> ${_claimInfo.npi}</p>"

        // The decision with its link appears only for response types below 3.
        if (_responseType < 3) {
            msg += "<p><strong>Decision:</strong> <a href=\"${_claimInfo.decisionTypeLink}\">"
            msg += "${_claimInfo.decision}</a></p>"
        }

        // Columns are separated by four spaces. The seventh column is Allowed Amount for type 3
        // and Decision for other types.
        msg += "<p>Line #    Number of Services    Procedure Code    Service From    Service To    Submitted Charge"

        if (_responseType == 3) {
            msg += "    Allowed Amount"
        }
        else {
            msg += "    Decision"
        }

        msg += "    Decision Details*</p>"

        _claimLines.forEach { line ->
            var decisionDetails = ""

            // Joins a line's denial letters with ", " after removing periods. For example, letters
            // "A." and "B." give "A, B".
            if (line.denialReasons.isNotEmpty()) {
                line.denialReasons.forEach { dr ->
                    decisionDetails += dr.denialLetter.replace(".", "")

                    // Compares each reason with the last one by equality, so no comma follows the
                    // final entry.
                    if (dr != line.denialReasons.last()) {
                        decisionDetails += ", "
                    }
                }
            }

            msg +=
                    if (_responseType == 3)
                        // Both formats emit eight columns in header order, drawing on the
                        // type-specific fields.
                        String.format("<p>%s    %s    %s    %s    %s    %s    %s    %s    </p>",
                                line.lineNumber,
                                line.numberOfServices,
                                line.procedureCode,
                                line.fromDate,
                                line.thruDate,
                                line.submitted,
                                line.allowed,
                                decisionDetails)
                    else
                        String.format("<p>%s    %s    %s    %s    %s    %s    %s    %s    </p>",
                                line.lineNumber,
                                line.numberOfServices,
                                line.procedureCode,
                                line.serviceFrom,
                                line.serviceTo,
                                line.submittedCharge,
                                line.decision,
                                decisionDetails)
        }

        // Parallel lists of unique denial letters across all lines, in first-seen order. Each
        // letter keeps the description of its first occurrence.
        val denialLetters = ArrayList<String>()
        val denialDescriptions = ArrayList<String>()

        _claimLines.forEach { line ->
            line.denialReasons.forEach { denialReason ->
                if (!denialLetters.contains(denialReason.denialLetter)) {
                    denialLetters.add(denialReason.denialLetter)
                    denialDescriptions.add(denialReason.denialDescription)
                }
            }
        }

        // The footnote and the Decision Details list are added only when at least one line has a
        // denial reason.
        if (denialLetters.size > 0) {
            msg += "<p><em>* Refer to the list below for detailed explanations of the claim decision.</em></p>"

            msg += "<h2>Decision Details:</h2>"

            for (i in 0 until denialLetters.size) {
                msg += String.format("<p><strong>%s</strong> - %s</p>",
                        denialLetters[i],
                        denialDescriptions[i])
            }
        }

        // Education links are listed only for types below 3, one block for each line that has
        // links.
        if (_responseType < 3) {
            val linesWithLinks = ArrayList<ClaimLine>()

            _claimLines.forEach { line ->
                if (line.educationalLinks.isNotEmpty()) {
                    linesWithLinks.add(line)
                }
            }

            if (linesWithLinks.size > 0) {
                msg += "<h2>Education</h2>"

                // Each block's heading takes its procedure code from the line's first link.
                linesWithLinks.forEach { line ->
                    msg += String.format("<p><strong>Procedure Code: %s</strong></p>",
                            line.educationalLinks[0].procedureCode)

                    line.educationalLinks.forEach { link ->
                        msg += if (!link.url.contains("lcd"))
                                    String.format("<p><a target=\"_blank\" href=\"%s\">%s</a></p>",
                                            link.url,
                                            link.text)
                            else
                                    String.format("<p>LCD: <a target=\"_blank\" href=\"%s\">%s</a></p>",
                                            link.url,
                                            link.text)
                    }
                }
            }
        }

        msg += "<p>Please refer to your remittance advice for the  final outcome of this claim and for your appeal rights.</p>"
        msg += "<p>The CGS MR WIZARD Tool <strong>eliminates your need to call customer service</strong> for an "
        msg += "explanation of a claim denial.&nbsp; The information provided here is exactly the same information "
        msg += "available from our customer service advocates.&nbsp; The MR WIZARD is always available to provide "
        msg += "you with everything you need to understand why a denial occurred and what you  need to do next.</p>"
        msg += "</body></html>"

        val emailIntent = Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", "", null))
        emailIntent.type = "text/rfc822"
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MR WIZARD RESULTS")

        // Sends a styled-text version for apps that read EXTRA_TEXT, and the raw HTML for apps
        // that read EXTRA_HTML_TEXT.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msg))
        emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, msg)

        // Shows a chooser. Any failure to start it is only logged, and the user sees no message.
        try {
            startActivity(Intent.createChooser(emailIntent, "Share Results..."))
        }
        catch (ex: Exception) {
            Log.e("CGS", "There are no email clients installed!", ex)
        }
    }

    /**
     * Fixed screen name returned through BaseFragment's firebaseScreenName hook.
     */
    override fun firebaseScreenName(): String {
        return "CGS Wizard Results"
    }
}
