/*
 * Shows the claim denial resolution response that the search screen passes in as a list, with a
 * menu action that expands or collapses every row. onViewCreated reads the serialized response
 * from the arguments and hands its claimDenials to a ClaimDenialResultsAdapter. The adapter is
 * kept in _adapter so the menu handler can reach it. After each toggle, the menu title becomes "-"
 * or "+" according to the adapter's expandAll.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetDMEClaimDenialResolutionResponse
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.util.StringUtil

class DMEClaimDenialResultsFragment : BaseFragment() {
    /**
     * Null until onViewCreated. A menu tap before then toggles nothing, sets the title to "+" and
     * still returns true.
     */
    private var _adapter: ClaimDenialResultsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call onCreateOptionsMenu would not run, and the expand and collapse action
        // would not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_dme_claim_denial_results, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == R.id.action_expand_collapse) {
            _adapter?.toggleExpandCollapseAll()
            // The title is read after the toggle: "-" when all rows are now expanded, and "+"
            // otherwise.
            item.title = if (_adapter?.expandAll == true) "-" else "+"

            true
        }
        else {
            super.onOptionsItemSelected(item)
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_dme_claim_denial_results, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val mainText = view.findViewById<TextView>(R.id.text)
        mainText.text = StringUtil.stringForJurisdiction(RESTClient.selectedJurisdiction)

        // The key must match the one the search screen puts in its bundle.
        val claimDenial = arguments?.getSerializable("claimDenial") as GetDMEClaimDenialResolutionResponse

        val activity = requireActivity()

        _adapter = ClaimDenialResultsAdapter(activity, claimDenial.claimDenials)
        view.findViewById<RecyclerView>(R.id.list).apply {
            setHasFixedSize(true)
            adapter = _adapter
        }
    }

    override fun firebaseScreenName(): String {
        return "Claim Denial Resolution Results"
    }
}
