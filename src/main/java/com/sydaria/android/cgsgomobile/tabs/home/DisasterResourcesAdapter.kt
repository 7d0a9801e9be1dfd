/*
 * Lists DisasterResource items as expandable rows: a title with a plus or minus icon above a
 * WebView that renders the item's html. The adapter's set records which positions are expanded.
 * The expand listener updates that set and the icon, and each bind restores both for the bound
 * position, so recycled views do not keep another row's state.
 */
package com.sydaria.android.cgsgomobile.tabs.home

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.DisasterResource
import com.sydaria.android.cgsgomobile.view.ExpandableLayout

class DisasterResourcesAdapter(private val myDataset: List<DisasterResource>) :
        RecyclerView.Adapter<DisasterResourcesAdapter.ViewHolder>() {

    private val expandedPositionSet = HashSet<Int>()

    class ViewHolder(val item: View) : RecyclerView.ViewHolder(item)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DisasterResourcesAdapter.ViewHolder {

        val item = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.list_item_disaster_resource, parent, false)

        return ViewHolder(item)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.item.findViewById<TextView>(R.id.title_text).text = myDataset[position].name
        val webview: WebView = holder.item.findViewById(R.id.webview)
        webview.setBackgroundColor(Color.WHITE)
        // The base URL lets relative links and images in the html resolve against the app's assets
        // folder.
        webview.loadDataWithBaseURL("file:///android_asset/", myDataset[position].html,"text/html", "UTF-8", null);

        val expandLayout = holder.item.findViewById<ExpandableLayout>(R.id.expand_layout)
        // Here the set follows the passed expand flag, adding or removing the position, and the
        // title icon is switched to match.
        expandLayout.setOnExpandListener(object : ExpandableLayout.OnExpandListener {
            override fun onExpand(expand: Boolean) {
                if (expand) {
                    expandedPositionSet.add(position)
                } else {
                    expandedPositionSet.remove(position)
                }

                holder.item.findViewById<TextView>(R.id.title_text).setCompoundDrawablesWithIntrinsicBounds(
                        if (expand) R.drawable.ic_minus else R.drawable.ic_plus,0,0,0)
            }
        })

        // The stored state, not the view's current state, decides the icon and expansion for this
        // position.
        val expand = expandedPositionSet.contains(position)

        holder.item.findViewById<TextView>(R.id.title_text).setCompoundDrawablesWithIntrinsicBounds(
                if (expand) R.drawable.ic_minus else R.drawable.ic_plus, 0,0,0)

        // This is computed before setExpand. For example, a view recycled from expanded row 2 and
        // bound to collapsed row 5 has isExpanded true and expand false, so changed is true.
        val changed = expandLayout.isExpanded != expand

        expandLayout.setExpand(expandedPositionSet.contains(position))
        //If anything changed, re-layout the view
        if (changed) {
            holder.item.requestLayout()
            holder.item.invalidate()
        }
    }

    override fun getItemCount() = myDataset.size
}
