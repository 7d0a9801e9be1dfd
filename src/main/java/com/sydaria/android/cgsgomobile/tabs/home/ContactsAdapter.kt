/*
 * Shows contact maps as expandable rows, each with the map's "name" and "details" strings. The
 * adapter keeps the expanded positions in its own set. On each bind, a recycled row view is
 * expanded or collapsed to match its new position, not the row it showed before.
 */
package com.sydaria.android.cgsgomobile.tabs.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.view.ExpandableLayout
import com.google.gson.internal.LinkedTreeMap

class ContactsAdapter(private val myDataset: ArrayList<LinkedTreeMap<String,String>>) :
        RecyclerView.Adapter<ContactsAdapter.ViewHolder>() {

    /**
     * This holds adapter positions, so entries only stay meaningful while the dataset keeps its
     * order and size.
     */
    private val expandedPositionSet = HashSet<Int>()

    class ViewHolder(val item: View) : RecyclerView.ViewHolder(item)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactsAdapter.ViewHolder {

        val item = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.list_item_contact, parent, false)

        return ViewHolder(item)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.item.findViewById<TextView>(R.id.name_textview).text = getName(position)
        holder.item.findViewById<TextView>(R.id.details_textview).text = getDetails(position)

        // The listener captures the position from bind time. It toggles that position's membership
        // on every callback, whatever flag is passed in.
        holder.item.findViewById<ExpandableLayout>(R.id.expand_layout).setOnExpandListener(object : ExpandableLayout.OnExpandListener {
            override fun onExpand(expand: Boolean) {
                if (expandedPositionSet.contains(position)) {
                    expandedPositionSet.remove(position)
                } else {
                    expandedPositionSet.add(position)
                }
            }
        })

        holder.item.findViewById<ExpandableLayout>(R.id.expand_layout).setExpand(expandedPositionSet.contains(position))
    }

    override fun getItemCount() = myDataset.size

    private fun getName(position: Int): String {
        // A map without this key yields null, and the cast to String then throws.
        return myDataset[position]["name"] as String
    }

    private fun getDetails(position: Int): String {
        return myDataset[position]["details"] as String
    }
}
