/*
 * Shows the HTML passed in the "tableHTML" argument inside a WebView whose background is made
 * transparent.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.tabs.BaseFragment

class DMEPOSFeeScheduleViewerFragment : BaseFragment(){

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Return the layout file
        return inflater.inflate(R.layout.fragment_dmepos_fee_schedule_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val tableHTML = arguments?.getString("tableHTML")

        // This makes the WebView backgrounds transparent.
        view.findViewById<WebView>(R.id.webview).setBackgroundColor(Color.TRANSPARENT)
        // Relative references in the HTML resolve against the app's assets folder. The argument
        // must be present, because casting null to String throws.
        view.findViewById<WebView>(R.id.webview).loadDataWithBaseURL("file:///android_asset/",
                tableHTML as String,"text/html", "UTF-8",null)


    }

    override fun firebaseScreenName(): String {
        return "DMEPOS Fee Schedule Viewer"
    }

}
