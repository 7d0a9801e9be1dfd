/*
 * Shows claim denial records as RecyclerView rows, each with reason and remark codes, HTML remit
 * message and details, and a section that expands and collapses. Which rows are open is kept as a
 * set of positions apart from the views, so a recycled row gets its state back on bind. Each row's
 * expand listener writes to that set. toggleExpandCollapseAll rewrites the set and rebinds every
 * row. setHtml renders the HTML fields and swaps named image sources for bundled icons.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.app.Activity
import android.graphics.drawable.Drawable
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.ClaimDenial
import com.sydaria.android.cgsgomobile.view.ExpandableLayout
import kotlinx.android.synthetic.main.list_item_claim_denial.view.*

class ClaimDenialResultsAdapter(private val activity: Activity, private val myDataset: List<ClaimDenial>) : RecyclerView.Adapter<ClaimDenialResultsAdapter.ViewHolder>() {
    // Positions whose rows are expanded. It outlives recycled views, so onBindViewHolder reads it
    // to restore each row.
    private val expandedPositionSet = HashSet<Int>()
    // Only flipped by toggleExpandCollapseAll. Rows opened or closed one at a time do not change
    // it.
    var expandAll = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_claim_denial, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.item.reason_code.setText(myDataset[position].reasonCode)
        holder.item.remark_code.setText(myDataset[position].remarkCode)
        setHtml(activity, holder.item.remit_message, myDataset[position].remitMessage)
        setHtml(activity, holder.item.details, myDataset[position].details)
        // The listener is replaced on every bind, so a recycled holder reports to the set under
        // the position it was last bound to.
        val mLayout = holder.item.expand_layout.apply {
            setOnExpandListener(object : ExpandableLayout.OnExpandListener {
                override fun onExpand(expanded: Boolean) {
                    if (expanded)
                        expandedPositionSet.add(position)
                    else
                        expandedPositionSet.remove(position)

                    holder.item.reason_code.setCompoundDrawablesWithIntrinsicBounds(if (expanded) R.drawable.ic_minus else R.drawable.ic_plus, 0, 0, 0)
                }
            })
        }

        val expandedToChange = expandedPositionSet.contains(position)
        holder.item.reason_code.setCompoundDrawablesWithIntrinsicBounds(if (expandedToChange) R.drawable.ic_minus else R.drawable.ic_plus, 0, 0, 0)
        // Read before setExpand changes isExpanded. For example, a view still open from position
        // 3, rebound to closed position 7, gives true and forces a relayout.
        val shouldNotify = mLayout.isExpanded != expandedToChange
        mLayout.setExpand(expandedPositionSet.contains(position))

        if (shouldNotify) {
            holder.item.requestLayout()
            holder.item.invalidate()
        }
    }

    // With 5 items and expandAll false, it turns true and the set gets 0 to 4; the next call
    // empties it. notifyDataSetChanged rebinds all rows so setExpand applies the set.
    fun toggleExpandCollapseAll() {
        expandAll = !expandAll
        if (expandAll) {
            for (i in 0 until itemCount) {
                expandedPositionSet.add(i)
            }
        } else {
            expandedPositionSet.clear()
        }
        notifyDataSetChanged()
    }

    private fun setHtml(activity: Activity, textView: TextView, html: String) {
        // Maps <img> sources in the HTML to bundled icon drawables
        val imageGetter = Html.ImageGetter { source ->
            var drawable = -1

            when {
                // The branches are tried in order with contains, so the first matching substring
                // picks the icon.
                source.contains("icon_ext") ->
                    drawable = R.drawable.icon_ext
                source.contains("icon_pdf_ext") ->
                    drawable = R.drawable.icon_pdf_ext
            }
            // A source that names neither icon gets no drawable, and Html draws its own placeholder.
            if (drawable == -1) return@ImageGetter null
            var extDrawable = activity.resources.getDrawable(drawable)
            // Html sizes the image from these bounds, so intrinsic size shows the icon at its
            // natural size.
            extDrawable.setBounds(0, 0, extDrawable.intrinsicWidth, extDrawable.intrinsicHeight)
            extDrawable
        }
        // A null tag handler means tags Html does not know are not handled specially.
        textView.text = Html.fromHtml(html, imageGetter, null)
    }

    class ViewHolder(val item: View) : RecyclerView.ViewHolder(item)
}
