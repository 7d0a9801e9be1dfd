/*
 * Shows the details of a single J15LCD that arrives in the fragment arguments, and offers buttons
 * that open its LCD page and its related policy article in another app. onCreateView only inflates
 * the layout. onViewCreated reads the argument, fills four text views and then wires the two
 * buttons.
 */
package com.sydaria.android.cgsgomobile.tabs.home.j15

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.J15LCD
import com.sydaria.android.cgsgomobile.tabs.BaseFragment

class J15LCDSPolicyArticleViewerFragment : BaseFragment() {

    override fun firebaseScreenName(): String = "LCD/Policy Article Viewer"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_j15_lcds_policy_article_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The caller must put a serializable J15LCD under the key "lcd"; if the argument is
        // missing or of another type, this cast throws.
        val lcd = arguments?.getSerializable("lcd") as J15LCD

        var tv = view.findViewById<TextView>(R.id.lcd_name)
        tv.text = lcd.lcdText

        tv = view.findViewById<TextView>(R.id.hcpcs_codes)
        tv.text = lcd.hcpcsCodes

        tv = view.findViewById<TextView>(R.id.original_effective_date)
        tv.text = lcd.originalEffectiveDate

        tv = view.findViewById<TextView>(R.id.revision_effective_date)
        tv.text = lcd.revisionEffectiveDate

        var btn = view.findViewById<Button>(R.id.view_lcd)
        btn.setOnClickListener {
            // An ACTION_VIEW intent with the page URI lets the system choose an app, such as a
            // browser, to show the LCD page.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(lcd.lcdUrl)
            startActivity(intent)
        }

        btn = view.findViewById<Button>(R.id.view_policy_article)
        // When the related article URL is null or "", the button is set to GONE so it takes no
        // space in the layout.
        btn.visibility = if (!lcd.relatedPolicyArticleUrl.isNullOrEmpty()) View.VISIBLE else View.GONE

        btn = view.findViewById<Button>(R.id.view_policy_article)
        // A GONE button receives no taps, so this handler runs only when the related article URL
        // is non-empty.
        btn.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(lcd.relatedPolicyArticleUrl)
            startActivity(intent)
        }

    }
}
