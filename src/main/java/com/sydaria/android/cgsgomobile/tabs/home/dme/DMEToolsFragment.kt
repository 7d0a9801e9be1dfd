/*
 * Shows the DME tools menu: a label naming the selected jurisdiction and eight buttons, each
 * moving to its own destination through the fragment's navigation controller. onCreate opts into
 * the options menu so the menu resource is inflated into the app bar.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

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

class DMEToolsFragment : BaseFragment()
{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu below is never invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_home, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_dme_tools, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        // The jurisdiction is read once when the view is built, so the label does not change if
        // the selection changes while this view stays alive.
        view.findViewById<TextView>(R.id.text).text = StringUtil.stringForJurisdiction(RESTClient.selectedJurisdiction)
        view.findViewById<Button>(R.id.btn_adr_timeliness).run {
            setOnClickListener {
                // Each action id must be an action reachable from this fragment's destination in
                // the navigation graph, or navigate throws IllegalArgumentException.
                findNavController().navigate(R.id.action_navigate_to_adr_timeliness_calc)
            }
        }

        view.findViewById<Button>(R.id.btn_appeals_timeliness).run {
            setOnClickListener {
                findNavController().navigate(R.id.action_navigate_to_appeals_timeliness_calc)
            }
        }

        view.findViewById<Button>(R.id.btn_ame).run {
            setOnClickListener {
                findNavController().navigate(R.id.action_navigate_to_dme_ame)
            }
        }

        view.findViewById<Button>(R.id.btn_claim_denial).run {
            setOnClickListener {
                findNavController().navigate(R.id.action_navigate_to_claim_denial)
            }
        }

        view.findViewById<Button>(R.id.btn_dme_wizard).run {
            setOnClickListener {
                findNavController().navigate(R.id.action_navigate_to_dme_cgs_wizard)
            }
        }

        view.findViewById<Button>(R.id.btn_hcpcs_lookup).run {
            setOnClickListener {
                findNavController().navigate(R.id.action_navigate_to_hcpcs_lookup)
            }
        }

        view.findViewById<Button>(R.id.btn_keky).run {
            setOnClickListener {
                findNavController().navigate(R.id.action_navigate_to_keky)
            }
        }

        view.findViewById<Button>(R.id.btn_mbi).run {
            setOnClickListener {
                findNavController().navigate(R.id.action_navigate_to_mbi)
            }
        }
    }

    override fun firebaseScreenName(): String {
        return "Tools"
    }
}
