/*
 * Shows the results of a provider enrollment application status search. onViewCreated reads the
 * response from the fragment's arguments and hands its applications to an ApplicationAdapter on
 * the recycler view. The options menu's expand/collapse item then acts on that same adapter
 * through the _adapter field, so the menu can only change the list once the view has been built.
 */
package com.sydaria.android.cgsgomobile.tabs.home.j15

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetJ15ProviderEnrollmentApplicationStatusResponse
import com.sydaria.android.cgsgomobile.tabs.BaseFragment

/**
 * Lists the applications from the response passed under the
 * "providerEnrollmentApplicationStatusResponse" argument.
 */
class J15ProviderEnrollmentResultsFragment : BaseFragment() {
    /**
     * Set in onViewCreated and read by onOptionsItemSelected. It links the list to the menu item
     * that expands or collapses it.
     */
    private var _adapter: ApplicationAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call onCreateOptionsMenu is never invoked, and the expand/collapse item
        // would not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The claim denial results' menu holds the same expand/collapse-all item.
        inflater.inflate(R.menu.fragment_dme_claim_denial_results, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == R.id.action_expand_collapse) {
            _adapter?.toggleExpandCollapseAll()
            // The title follows the adapter's state after the toggle. It is "-" when every row is
            // now expanded and "+" otherwise.
            item.title = if (_adapter?.expandAll == true) "-" else "+"

            true
        }
        else {
            // Any other menu item gets the default handling.
            super.onOptionsItemSelected(item)
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_j15_provider_enrollment_results, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The argument is required. The non-null cast throws if it is absent.
        val response = arguments?.getSerializable("providerEnrollmentApplicationStatusResponse")
                as GetJ15ProviderEnrollmentApplicationStatusResponse

        _adapter = ApplicationAdapter(requireActivity(), response.applications)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = _adapter
    }

    override fun firebaseScreenName(): String {
        return "Provider Enrollment Application Status Results"
    }
}
