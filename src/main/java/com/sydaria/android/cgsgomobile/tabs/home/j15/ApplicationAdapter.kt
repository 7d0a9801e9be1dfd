/*
 * Shows application records in rows that expand and collapse. Which rows are expanded is kept by
 * position in expandedPositionSet rather than in the views, because row views are recycled.
 * onBindViewHolder fills in the five text fields, installs a listener that updates the set and the
 * plus/minus icon, and then sets the layout to the state recorded in the set.
 * toggleExpandCollapseAll flips expandAll, fills or clears the set, and rebinds every row.
 */
package com.sydaria.android.cgsgomobile.tabs.home.j15

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.Application
import com.sydaria.android.cgsgomobile.view.ExpandableLayout

/**
 * An adapter for displaying the applications
 */

class ApplicationAdapter(
    private val activity: Activity,
    private val myDataset: List<Application>,
) :
    RecyclerView.Adapter<ApplicationAdapter.ViewHolder>() {
    /**
     * The positions that are currently expanded; this is the only record of expansion that
     * outlives a recycled view.
     */
    private val expandedPositionSet = HashSet<Int>()

    /**
     * Tracks the direction of the last toggle-all only; expanding or collapsing a single row
     * leaves it unchanged.
     */
    var expandAll = false

    class ViewHolder(val item: View) : RecyclerView.ViewHolder(item)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_application, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = myDataset.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.item.findViewById<TextView>(R.id.text1).text =
            myDataset[position].referenceNumber
        holder.item.findViewById<TextView>(R.id.text2).text = myDataset[position].region
        holder.item.findViewById<TextView>(R.id.text3).text =
            myDataset[position].applicationType
        holder.item.findViewById<TextView>(R.id.text4).text =
            myDataset[position].applicationStatus
        holder.item.findViewById<TextView>(R.id.text5).text =
            myDataset[position].statusDescription

        val expandableLayout: ExpandableLayout = holder.item.findViewById(R.id.expand_layout)
        // The listener captures this bind's position and holder, and it is replaced on every
        // rebind of the view.
        expandableLayout.setOnExpandListener(object : ExpandableLayout.OnExpandListener {
            override fun onExpand(expand: Boolean) {
                if (expand) {
                    expandedPositionSet.add(position)
                } else {
                    expandedPositionSet.remove(position)
                }

                holder.item.findViewById<TextView>(R.id.title_text)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        if (expand) R.drawable.ic_minus else R.drawable.ic_plus, 0, 0, 0
                    )
            }
        })

        // The title icon is set from the set here as well, because a recycled view may still show
        // the icon of its previous position.
        val isExpand = expandedPositionSet.contains(position)
        holder.item.findViewById<TextView>(R.id.title_text)
            .setCompoundDrawablesWithIntrinsicBounds(
                if (isExpand) R.drawable.ic_minus else R.drawable.ic_plus, 0, 0, 0
            )
        // This is compared before setExpand changes the layout; for example, a view left expanded
        // from position 3 and now bound to collapsed position 8 gives true.
        val needResetLayout: Boolean = expandableLayout.isExpanded != isExpand
        expandableLayout.setExpand(expandedPositionSet.contains(position))

        // re-layout the item only when its expanded state changed
        if (needResetLayout) {
            holder.item.requestLayout()
            holder.item.invalidate()
        }
    }


    fun toggleExpandCollapseAll() {

        expandAll = !expandAll

        if (expandAll) {
            // For example, with 4 items the set becomes {0, 1, 2, 3}.
            for (i in 0 until itemCount) expandedPositionSet.add(i)
        } else {
            expandedPositionSet.clear()
        }

        // Rebinding every row makes each layout read its state back from the set.
        notifyDataSetChanged()
    }
}
