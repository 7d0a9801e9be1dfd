/*
 * Shows one reason code from the ReasonCode passed in the fragment's arguments. The code's number
 * becomes a heading above a WebView that renders the code's HTML text.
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
import com.sydaria.android.cgsgomobile.api.ReasonCode
import com.sydaria.android.cgsgomobile.tabs.BaseFragment

class J15ReasonCodeViewerFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_j15_reason_code_viewer, container, false)
    }

    /**
     * Expects a "reasonCode" argument holding a ReasonCode. The cast throws if it is absent.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val reasonCode = arguments?.getSerializable("reasonCode") as ReasonCode

        view.findViewById<TextView>(R.id.reason_code_text).text = "Reason Code " + reasonCode.reasonCode

        val webView = view.findViewById<WebView>(R.id.web_view)
        webView.setBackgroundColor(Color.WHITE)
        // With the asset base URL, relative links and images in the HTML resolve to files bundled
        // in the app's assets. The white background is set before the HTML is loaded.
        webView.loadDataWithBaseURL("file:///android_asset/", reasonCode.reasonCodeHTML, "text/html", "UTF-8", null)
    }

    override fun firebaseScreenName(): String {
        return "Reason Code Viewer"
    }
}
