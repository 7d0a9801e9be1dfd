/*
 * Shows the details of one DME LCD handed in through the fragment arguments. onViewCreated reads
 * the DMELCD stored as a Serializable under "lcd", then copies its name, HCPCS codes, modifiers
 * and both effective dates into text views. Two buttons hand the LCD URL and the related policy
 * article URL to any app that accepts ACTION_VIEW. The policy article button is shown only when
 * that URL is present.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.DMELCD
import com.sydaria.android.cgsgomobile.tabs.BaseFragment

class DMELCDSPolicyArticleViewerFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dme_lcds_policy_article_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Precondition: the caller must put a DMELCD under the "lcd" key. The non-null cast throws
        // if the argument is missing or of another type.
        val lcd = arguments?.getSerializable("lcd") as DMELCD

        view.findViewById<TextView>(R.id.lcd_name).text = lcd.lcdText

        view.findViewById<TextView>(R.id.hcpcs_codes).text = lcd.hcpcsCodes

        view.findViewById<TextView>(R.id.hcpcs_modifiers).text = lcd.hcpcsModifiers

        view.findViewById<TextView>(R.id.original_effective_date).text = lcd.originalEffectiveDate

        view.findViewById<TextView>(R.id.revision_effective_date).text = lcd.revisionEffectiveDate

        // The URL is parsed when the button is tapped, not when the view is built.
        view.findViewById<Button>(R.id.view_lcd).setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(lcd.lcdUrl)
            startActivity(i)
        }

        // Hiding the button for a null or empty URL means its listener below can only run with a
        // non-empty article URL.
        view.findViewById<Button>(R.id.view_policy_article).visibility = if (lcd.relatedPolicyArticleUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        view.findViewById<Button>(R.id.view_policy_article).setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(lcd.relatedPolicyArticleUrl)
            startActivity(i)
        }
    }

    override fun firebaseScreenName(): String {
        return "LCD/Policy Article Viewer"
    }

}
