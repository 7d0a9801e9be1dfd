/*
 * Binds a list of calendar events into RecyclerView rows, each with an expandable details section
 * and a register button that fires an ACTION_VIEW intent for the event's URL. Expansion state is
 * kept in expandedPositionSet, keyed by adapter position, rather than in the recycled views.
 * onBindViewHolder restores each row from that set, and the ExpandableLayout listener writes user
 * changes back into it. toggleExpandCollapseAll fills or clears the set in one step and then
 * rebinds every row.
 */
package com.sydaria.android.cgsgomobile.tabs.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.CalendarEvent
import com.sydaria.android.cgsgomobile.view.ExpandableLayout

class CalendarOfEventsAdapter(private val activity: Activity, private val myDataset: List<CalendarEvent>) :
    RecyclerView.Adapter<CalendarOfEventsAdapter.ViewHolder>() {
    /**
     * Holds the positions of the rows that are expanded. A recycled view takes its state from this
     * set, not from whatever row it showed before.
     */
    private val expandedPositionSet = HashSet<Int>()

    /**
     * Changes only through toggleExpandCollapseAll, so it reflects the last bulk action, not rows
     * opened or closed one by one.
     */
    var expandAll = false

    class ViewHolder(val item: View) : RecyclerView.ViewHolder(item)

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_calendar_event, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount() = myDataset.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.item.findViewById<TextView>(R.id.date_text).text = myDataset[position].date

        holder.item.findViewById<TextView>(R.id.time_text).text =
            myDataset[position].startTime + "-" + myDataset[position].endTime + " " + myDataset[position].timeZone

        holder.item.findViewById<TextView>(R.id.title_text).text = myDataset[position].name

        holder.item.findViewById<TextView>(R.id.description_meta_text).text =
            "Intended Audience: " + myDataset[position].intendedAudience + "\n" + "Type: " + myDataset[position].type
        // The whole meta line is hidden when intendedAudience is empty, even if type has a value.
        holder.item.findViewById<TextView>(R.id.description_meta_text).visibility =
            if (myDataset[position].intendedAudience.isEmpty()) View.GONE else View.VISIBLE

        holder.item.findViewById<TextView>(R.id.description_text).text =
            "Description: " + myDataset[position].description

        val expandLayout = holder.item.findViewById<ExpandableLayout>(R.id.expand_layout)
        // The listener is replaced on every bind, so the captured position and holder always
        // belong to the current binding of this view.
        expandLayout.setOnExpandListener(object : ExpandableLayout.OnExpandListener {
            override fun onExpand(expanded: Boolean) {
                if (expanded) {
                    this@CalendarOfEventsAdapter.expandedPositionSet.add(position)
                } else {
                    this@CalendarOfEventsAdapter.expandedPositionSet.remove(position)
                }
                holder.item.findViewById<TextView>(R.id.title_text).setCompoundDrawablesWithIntrinsicBounds(
                    if (expanded) R.drawable.ic_minus else R.drawable.ic_plus, 0, 0, 0
                )
            }
        })

        val newExpandState = expandedPositionSet.contains(position)
        holder.item.findViewById<TextView>(R.id.title_text).setCompoundDrawablesWithIntrinsicBounds(
            if (newExpandState) R.drawable.ic_minus else R.drawable.ic_plus, 0, 0, 0
        )

        // This is computed before setExpand so it can catch a mismatch; for example, a view last
        // used for expanded row 3, now bound to collapsed row 10, gives true.
        val expandStateChanged = (expandLayout.isExpanded != newExpandState)

        expandLayout.setExpand(expandedPositionSet.contains(position))

        // With an empty registerUrl the button is gone, so its click handler only runs for events
        // that have a URL.
        holder.item.findViewById<Button>(R.id.btn_register).visibility =
            if (myDataset[position].registerUrl.isEmpty()) View.GONE else View.VISIBLE

        holder.item.findViewById<Button>(R.id.btn_register).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(myDataset[position].registerUrl)
            activity.startActivity(intent)
        }

        if (expandStateChanged) {
            // Cause recyclerVew to adjust item heights after this one item's
            // height changed.
            holder.item.requestLayout()
            holder.item.invalidate()
        }
    }

    fun toggleExpandCollapseAll() {
        expandAll = !expandAll
        if (expandAll) {
            // Adds every index from 0 to itemCount - 1, so each current row opens on the rebind.
            for (i in 0 until itemCount) {
                expandedPositionSet.add(i)
            }
        } else {
            expandedPositionSet.clear()
        }
        // A full rebind is needed because any row's expansion may have changed.
        notifyDataSetChanged()
    }
}
