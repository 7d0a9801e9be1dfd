/*
 * Serves as the DME jurisdiction home screen, a menu of eight buttons that each move to a
 * different DME destination through the Navigation component. It inflates its own layout. It then
 * lets JurisdictionHomeFragment perform its shared setup on the view before attaching a click
 * listener to each button, and each listener calls navigate with a fixed action ID.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.navigation.fragment.findNavController
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.tabs.home.JurisdictionHomeFragment

class DMEHomeFragment : JurisdictionHomeFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dme_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The parent's view setup runs before the buttons are wired, and dropping this call would
        // skip whatever JurisdictionHomeFragment does with the view.
        super.onViewCreated(view, savedInstanceState)

        // Each action ID must be defined from this destination in the navigation graph, or
        // navigate throws IllegalArgumentException when the button is tapped.
        view.findViewById<Button>(R.id.btn_calandar_events).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_calendar_of_events)
        }

        view.findViewById<Button>(R.id.btn_dme_tools).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_dme_tools)
        }

        view.findViewById<Button>(R.id.btn_dmepos_fee_schedule).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_dmepos_fee_schedules)
        }

        view.findViewById<Button>(R.id.btn_dme_drug_pharmacy_fees).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_dme_drug_pharmacy_fees)
        }

        // This button leads to the list of LCDs and policy articles, whose entries open the viewer
        // screen.
        view.findViewById<Button>(R.id.btn_dme_j15_lcds).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_dme_lcds_policy_articles)
        }

        view.findViewById<Button>(R.id.btn_dme_physician_letters).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_physician_letters)
        }

        view.findViewById<Button>(R.id.btn_dme_contact).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_dme_contact)
        }

        view.findViewById<Button>(R.id.btn_dme_disaster_resources).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_dme_disaster_resources)
        }

    }
}
