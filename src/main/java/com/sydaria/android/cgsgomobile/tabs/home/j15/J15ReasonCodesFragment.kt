package com.sydaria.android.cgsgomobile.tabs.home.j15

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetJ15ReasonCodeSearchResultResponse
import com.sydaria.android.cgsgomobile.tabs.BaseFragment

/**
 * Lists the reasonCodes of the response passed under the "reasonCodeSearchResultResponse"
 * argument; a row opens that code in the viewer.
 */
class J15ReasonCodesFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_j15_reason_codes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The argument is required. The non-null cast throws if it is absent.
        val response = arguments?.getSerializable("reasonCodeSearchResultResponse")
                as GetJ15ReasonCodeSearchResultResponse

        view.findViewById<RecyclerView>(R.id.recycler_view).adapter =
            ReasonCodesAdapter(findNavController(), response.reasonCodes)
    }

    override fun firebaseScreenName(): String {
        return "Reason Codes"
    }
}
