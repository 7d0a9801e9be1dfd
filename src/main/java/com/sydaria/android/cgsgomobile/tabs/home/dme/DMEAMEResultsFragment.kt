/*
 * Shows the result of a modifier lookup. It reads a GetDMEAMEHCPCSModifierDataListResponse from
 * the fragment arguments under the key "result" and fills the category, scenario and notes text
 * views. It then appends sections, in call order, to a scrolling LinearLayout. onViewCreated
 * drives the build: addSubScenarioSection adds a header, a column header and striped modifier rows
 * for each sub-scenario, and addGeneralInfoSection then adds the HCPCS code, description, LCD and
 * policy article rows. As a result, general info comes after every sub-scenario section.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.Category
import com.sydaria.android.cgsgomobile.api.GetDMEAMEHCPCSModifierDataListResponse
import com.sydaria.android.cgsgomobile.api.SubScenario
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.util.Fonts
import com.sydaria.android.cgsgomobile.view.CustomTypefaceSpan

class DMEAMEResultsFragment : BaseFragment() {
    /**
     * Set in onViewCreated from the arguments. Because it is lateinit, reading it before then
     * throws.
     */
    private lateinit var _result: GetDMEAMEHCPCSModifierDataListResponse

    override fun firebaseScreenName(): String {
        return "Advanced Modifier Engine Results"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_dme_ame_results, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Retrieve parameters
        _result = arguments?.getSerializable("result") as GetDMEAMEHCPCSModifierDataListResponse

        // _result comes from the "result" entry that DMEAMESubmitResultHandler puts in the Bundle
        // before navigating here. The cast throws if that entry is missing or has another type.
        val resultData = _result.result
        // If there are zero or several categories, or the one category has zero or several
        // scenarios, the method returns here. The screen then keeps only what the layout inflated,
        // and no sections are added.
        val categories = resultData.categories
        // Only a single category is displayed.
        val category = if (categories.size == 1) { categories[0] } else { return }
        // Only a single scenario is displayed.
        val scenario = if (category.scenarios.size == 1) { category.scenarios[0] } else { return }

        // Update text of category and scenario
        view.findViewById<TextView>(R.id.text_category).text = category.categoryName
        view.findViewById<TextView>(R.id.text_scenario).text = scenario.scenarioName

        // Set up notes text.
        view.findViewById<TextView>(R.id.text_notes).text = scenario.notes

        // Every section below is appended to this container in call order, after whatever the
        // layout already holds.
        val scrollViewContainer = view.findViewById<LinearLayout>(R.id.scroll_container)

        // A null subScenarios list adds no sections. Each listed sub-scenario adds its own header,
        // column header and rows.
        scenario.subScenarios?.forEach { subScenario ->
            addSubScenarioSection(scrollViewContainer, subScenario)
        }

        // The code and description go into the general info section, which also shows the single
        // chosen category's LCD and policy article.
        val hcpcsCode = _result.result.HCPCSCode
        val hcpcsDescription = _result.result.HCPCSDescription
        addGeneralInfoSection(scrollViewContainer, hcpcsCode, hcpcsDescription, category)
    }

    /**
     * Appends one sub-scenario: a header TextView built from header_subscenario_format and the
     * sub-scenario name, a modifier column header, and one row per modifier. Views are inflated
     * with a null parent, so addView on the container is the only thing that attaches them.
     */
    private fun addSubScenarioSection(scrollViewContainer: LinearLayout, subScenario: SubScenario) {
        val subScenarioHeader = View.inflate(activity, R.layout.text_header, null)
        val textView = subScenarioHeader as TextView
        textView.text = String.format(getString(R.string.header_subscenario_format), subScenario.subScenarioName)
        scrollViewContainer.addView(textView)

        // Modifier table header
        val modifierHeader = View.inflate(activity, R.layout.modifier_header, null)
        scrollViewContainer.addView(modifierHeader as LinearLayout)

        // Add one row per modifier, alternating the background color.
        var striped = false
        // Colors are read once per section, and striping restarts with white for every
        // sub-scenario. For example, three modifiers get white, alt, white.
        val whiteColor = activity?.resources?.getColor(android.R.color.white)
        val altRowColor = activity?.resources?.getColor(R.color.ameAltRowBackground)
        // A null modifiers list leaves the section with only its two headers.
        subScenario.modifiers?.forEach { modifier ->
            val row = View.inflate(activity, R.layout.modifier_row, null)
            val rowLayout = row as LinearLayout
            // The fragment must be attached to an activity. Without one, both colors are null and
            // !! throws.
            rowLayout.setBackgroundColor((if (striped) altRowColor else whiteColor)!!)
            striped = !striped // Toggle striped

            // modifier_row must contain views with the platform ids text1 and text2. If either is
            // missing, findViewById returns null and setting its text throws.
            val modifierTextView = rowLayout.findViewById<TextView>(android.R.id.text1)
            modifierTextView.text = modifier.modifierName // Just the modifier name

            val codeDescriptionTextView = rowLayout.findViewById<TextView>(android.R.id.text2)
            codeDescriptionTextView.text = modifier.modifierDescription

            scrollViewContainer.addView(rowLayout)
        }
    }

    /**
     * Appends the general info header, its column header and four label/value rows: HCPCS code,
     * description, LCD policy and policy article. Row colors alternate by hand. The code and LCD
     * rows keep the layout's default background, while the description and policy article rows use
     * ameAltRowBackground.
     */
    private fun addGeneralInfoSection(scrollViewContainer: LinearLayout, hcpcsCode: String, hcpcsDescription: String, category: Category) {
        val generalInfoHeader = View.inflate(activity, R.layout.text_header, null)
        val generalInfoTextView = generalInfoHeader as TextView
        generalInfoTextView.text = getString(R.string.header_general_info)
        scrollViewContainer.addView(generalInfoTextView)
        val generalInfoCodeModifierHeader = View.inflate(activity, R.layout.general_info_header, null)
        scrollViewContainer.addView(generalInfoCodeModifierHeader as LinearLayout)

        // Create the hcpcs code row
        val row = View.inflate(activity, R.layout.general_info_row, null)
        val rowLayout = row as LinearLayout

        // HCPCS code
        val modifierTextView = rowLayout.findViewById<TextView>(android.R.id.text1)
        modifierTextView.text = getString(R.string.label_hcpcs_code)

        // HCPCS code value
        val codeDescriptionTextView = rowLayout.findViewById<TextView>(android.R.id.text2)
        codeDescriptionTextView.text = hcpcsCode
        scrollViewContainer.addView(rowLayout)

        // Code description row
        val row2 = View.inflate(activity, R.layout.general_info_row, null)
        val rowLayout2 = row2 as LinearLayout

        // Code Description
        val modifierTextView2 = rowLayout2.findViewById<TextView>(android.R.id.text1)
        modifierTextView2.text = getString(R.string.label_hcpcs_description)

        // Code Description value
        val codeDescriptionTextView2 = rowLayout2.findViewById<TextView>(android.R.id.text2)
        codeDescriptionTextView2.text = hcpcsDescription
        val altRowColor = activity?.resources?.getColor(R.color.ameAltRowBackground)
        rowLayout2.setBackgroundColor(altRowColor!!)
        scrollViewContainer.addView(rowLayout2)

        // Create the LCD policy row
        val row3 = View.inflate(activity, R.layout.general_info_row, null)
        val rowLayout3 = row3 as LinearLayout

        // LCD
        val modifierTextView3 = rowLayout3.findViewById<TextView>(android.R.id.text1)
        modifierTextView3.text = getString(R.string.label_lcd_policy)

        // LCD value
        val codeDescriptionTextView3 = rowLayout3.findViewById<TextView>(android.R.id.text2)
        // For LCDNumber "L1" and LCD "Walkers", the text is "L1 - Walkers".
        var lcdCode = String.format("%s - %s", category.LCDNumber, category.LCD)
        // indexOf returns the first '-' in the text. In the example that is index 3, the separator
        // added by the format.
        val lcdCodeFontStartIndex = lcdCode.indexOf('-')
        val stringBuilderLCD = SpannableStringBuilder(lcdCode)
        // The regular span covers indexes 0 to 3 ("L1 "). The medium span covers index 4 to the
        // end (" Walkers"), and the dash itself gets neither span.
        stringBuilderLCD.setSpan(
            CustomTypefaceSpan(Fonts.bryantProRegular),
            0,
            lcdCodeFontStartIndex,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        stringBuilderLCD.setSpan(
            CustomTypefaceSpan(Fonts.bryantProMedium),
            lcdCodeFontStartIndex + 1,
            lcdCode.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        codeDescriptionTextView3.text = stringBuilderLCD
        // A tap opens category.LCDWeblink with ACTION_VIEW. startActivity throws
        // ActivityNotFoundException if no app can handle that URI.
        rowLayout3.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(category.LCDWeblink)
            startActivity(i)
        }
        scrollViewContainer.addView(rowLayout3)

        // Create the policy article row
        val row4 = View.inflate(activity, R.layout.general_info_row, null)
        val rowLayout4 = row4 as LinearLayout

        // Policy article
        val modifierTextView4 = rowLayout4.findViewById<TextView>(android.R.id.text1)
        modifierTextView4.text = getString(R.string.label_policy_article)

        // Policy article value
        val codeDescriptionTextView4 = rowLayout4.findViewById<TextView>(android.R.id.text2)
        // Same two-font split as the LCD row, applied to the policy article number and title.
        var paCode = String.format("%s - %s", category.PANumber, category.PA)
        val paCodeFontStartIndex = paCode.indexOf('-')
        val stringBuilder = SpannableStringBuilder(paCode)
        stringBuilder.setSpan(
            CustomTypefaceSpan(Fonts.bryantProRegular),
            0,
            paCodeFontStartIndex,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        stringBuilder.setSpan(
            CustomTypefaceSpan(Fonts.bryantProMedium),
            paCodeFontStartIndex + 1,
            paCode.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        codeDescriptionTextView4.text = stringBuilder
        // Opens category.PAWebLink the same way the LCD row opens its link.
        rowLayout4.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(category.PAWebLink)
            startActivity(i)
        }
        val altRowColor2 = activity?.resources?.getColor(R.color.ameAltRowBackground)
        rowLayout4.setBackgroundColor(altRowColor2!!)
        scrollViewContainer.addView(rowLayout4)
    }
}
