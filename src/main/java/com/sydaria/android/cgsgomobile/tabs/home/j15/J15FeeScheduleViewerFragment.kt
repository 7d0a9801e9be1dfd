/*
 * Displays fee table HTML, passed in the "tableHTML" argument, inside a WebView with a transparent
 * background.
 */
package com.sydaria.android.cgsgomobile.tabs.home.j15

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.tabs.BaseFragment

class J15FeeScheduleViewerFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_j15_fee_schedule_viewer, container, false)
    }

    /**
     * The "tableHTML" argument is required, because the cast to String throws when it is missing.
     * The asset base URL lets relative references in the HTML resolve to the app's assets.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // fee table html
        val feeTableHTML = arguments?.getString("tableHTML")

        // With a transparent WebView, the fragment's own background shows behind the table.
        view.findViewById<WebView>(R.id.webview).setBackgroundColor(Color.TRANSPARENT)
        // webview load table
        view.findViewById<WebView>(R.id.webview)
            .loadDataWithBaseURL(
                "file:///android_asset/",
                feeTableHTML as String,
                "text/html",
                "UTF-8",
                null
            )
    }

    /**
     * Returns a fixed screen name for this viewer.
     */
    override fun firebaseScreenName(): String {
        return "Fee Schedule Viewer"
    }
}
