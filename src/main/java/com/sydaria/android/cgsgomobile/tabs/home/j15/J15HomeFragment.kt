/*
 * The home screen for J15, with one button for each section. Each button's click listener calls
 * the NavController with one navigation action. The fragment holds no state, and all of its wiring
 * happens in onViewCreated after the layout is inflated.
 */
package com.sydaria.android.cgsgomobile.tabs.home.j15

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.navigation.fragment.findNavController
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.tabs.home.JurisdictionHomeFragment

class J15HomeFragment : JurisdictionHomeFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_j15_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The base class's view setup runs before this fragment adds its navigation listeners.
        super.onViewCreated(view, savedInstanceState)

        // Each action id must be reachable from this fragment's destination in the navigation
        // graph, or navigate throws IllegalArgumentException when the button is tapped.
        view.findViewById<Button>(R.id.btn_calandar_events).setOnClickListener {
            findNavController().navigate(
                R.id.action_navigate_to_calendar_of_events
            )
        }

        // None of these actions passes arguments, so each target screen must work without any.
        view.findViewById<Button>(R.id.btn_j15_tools).setOnClickListener {
            findNavController().navigate(
                R.id.action_navigate_to_j15_tools
            )
        }

        view.findViewById<Button>(R.id.btn_j15_fee_schedule).setOnClickListener {
            findNavController().navigate(
                R.id.action_navigate_to_j15_fee_schedule
            )
        }

        // This button opens the J15 LCD policy articles screen.
        view.findViewById<Button>(R.id.btn_dme_j15_lcds).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_j15_lcds_policy_articles)
        }

        view.findViewById<Button>(R.id.btn_j15_news_pub).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_j15_news_publications)
        }

        view.findViewById<Button>(R.id.btn_j15_contact).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_j15_contact)
        }

        // This is the last button; it opens the disaster resources section.
        view.findViewById<Button>(R.id.btn_j15_disaster_resources).setOnClickListener {
            findNavController().navigate(R.id.action_navigate_to_j15_disaster_resources)
        }
    }
}
