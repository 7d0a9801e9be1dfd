/*
 * Shows the results of an NCCI PTP lookup. The fragment inflates its layout, labels it with the
 * selected jurisdiction, and renders the HTML table from its arguments in a WebView. An expandable
 * section swaps its plus and minus icon as it opens and closes.
 */
package com.sydaria.android.cgsgomobile.tabs.home.j15

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetJ15NCCIPTPTableResponse
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.util.StringUtil
import com.sydaria.android.cgsgomobile.view.ExpandableLayout

class J15NCCIResultsFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_j15_ncci_results, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.text).text =
            StringUtil.stringForJurisdiction(RESTClient.selectedJurisdiction)

        // Keeps the tap_text icon in step with the section: minus while expanded, plus while
        // collapsed.
        view.findViewById<ExpandableLayout>(R.id.expand_layout).setOnExpandListener(object :
            ExpandableLayout.OnExpandListener {
            override fun onExpand(expanded: Boolean) {
                view.findViewById<TextView>(R.id.tap_text).setCompoundDrawablesWithIntrinsicBounds(
                    if (expanded) R.drawable.ic_minus else R.drawable.ic_plus, 0, 0, 0
                )
            }
        })

        // The navigating screen must put the response under this exact key; without it the
        // non-null cast throws.
        val response = arguments?.getSerializable("GetJ15NCCIPTPTableResponse") as GetJ15NCCIPTPTableResponse
        val webView = view.findViewById<WebView>(R.id.webview)
        webView.setBackgroundColor(Color.WHITE)
        // The asset base URL lets relative references in the table HTML resolve to files in the
        // app's assets folder.
        webView.loadDataWithBaseURL("file:///android_asset/", response.tableHTML, "text/html", "UTF-8", null)
    }

    override fun firebaseScreenName(): String {
        return "NCCI PTP Lookup Results"
    }
}
