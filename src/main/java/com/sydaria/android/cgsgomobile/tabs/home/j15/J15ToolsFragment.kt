/*
 * Hub screen that lists the tools for the selected jurisdiction. Each button navigates to its own
 * destination through the navigation controller. Two buttons are hidden according to the
 * jurisdiction in force when the view is built, and it shows the home options menu.
 */
package com.sydaria.android.cgsgomobile.tabs.home.j15

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.util.StringUtil

class J15ToolsFragment : BaseFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call the framework does not invoke onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Reuses the home screen's menu resource instead of a menu of its own.
        inflater.inflate(R.menu.fragment_home, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_j15_tools, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Same jurisdiction header as the other tool screens, read once when the view is built.
        view.findViewById<TextView>(R.id.text).text = StringUtil.stringForJurisdiction(RESTClient.selectedJurisdiction)

        view.findViewById<Button>(R.id.btn_adr_timeliness).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_adr_timeliness_calc)
        }

        view.findViewById<Button>(R.id.btn_appeals_timeliness).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_appeals_timeliness_calc)
        }

        view.findViewById<Button>(R.id.btn_mbi).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_mbi)
        }

        view.findViewById<Button>(R.id.btn_ncci).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_ncci)
        }

        view.findViewById<Button>(R.id.btn_provider_enrollment).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_provider_enrollment)
        }

        view.findViewById<Button>(R.id.btn_reason_search).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_j15_reason_search)
        }

        // The NCCI button is gone only for J15_HHH; its click listener is still attached but
        // cannot be reached.
        view.findViewById<Button>(R.id.btn_ncci).visibility =
            if (RESTClient.selectedJurisdiction == RESTClient.Jurisdiction.J15_HHH) View.GONE else View.VISIBLE

        // The reason code search, handled by J15ReasonSearchFragment, is hidden for J15_PART_B and
        // shown for every other jurisdiction.
        view.findViewById<Button>(R.id.btn_reason_search).visibility =
            if (RESTClient.selectedJurisdiction == RESTClient.Jurisdiction.J15_PART_B) View.GONE else View.VISIBLE
    }

    override fun firebaseScreenName() = "Tools"
}
