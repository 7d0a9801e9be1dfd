package com.sydaria.android.cgsgomobile.tabs.home.j15

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.ReasonCode

/**
 * Holds the given list as is; getItemCount follows its size, and a click hands on the ReasonCode
 * bound at that row.
 */
class ReasonCodesAdapter(private val navController: NavController,
                         private val myDataset: List<ReasonCode>) :
        RecyclerView.Adapter<ReasonCodesAdapter.ViewHolder>() {

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder(val item: View) : RecyclerView.ViewHolder(item)

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                viewType: Int): ReasonCodesAdapter.ViewHolder {
        // create a new view
        val adapterLayout = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_reason_code, parent, false)

        return ViewHolder(adapterLayout)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = holder.item
        // list_item_reason_code must contain a TextView with id android.R.id.text1, or this lookup
        // returns null and setting the text throws.
        val textView = item.findViewById<TextView>(android.R.id.text1)
        textView.text = "Reason Code " + myDataset[position].reasonCode
        item.setOnClickListener {
            // The lambda keeps the position from bind time. bundleOf throws
            // IllegalArgumentException unless the value is a type a Bundle can hold.
            val args = bundleOf("reasonCode" to myDataset[position])
            navController.navigate(R.id.action_navigate_to_j15_reason_code_viewer, args)
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = myDataset.size
}
