/*
 * Shows a list of J15LCD items in a RecyclerView, with each row showing its lcdText, and lets a
 * text filter narrow the list. originalList keeps every item, while filteredList holds what is
 * shown. Binding, item count and clicks all read filteredList, and the filter replaces it and
 * refreshes the list. Touching a row paints its background and rebinds the previously touched row,
 * which clears that row's highlight. A tap then navigates to the article viewer with the chosen
 * item in the arguments.
 */
package com.sydaria.android.cgsgomobile.tabs.home.j15

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.J15LCD

class J15LCDsFragmentAdapter(
    private val activity: Activity,
    private val navController: NavController,
    myDataset: List<J15LCD>
) :
    RecyclerView.Adapter<J15LCDsFragmentAdapter.ViewHolder>(), Filterable {
    class ViewHolder(val item: View) :
        RecyclerView.ViewHolder(item)

    private val originalList: List<J15LCD>
    private var filteredList: List<J15LCD>

    /**
     * NO_POSITION means no row has been touched yet.
     */
    private var lastClickedPosition = RecyclerView.NO_POSITION

    init {
        originalList = myDataset
        filteredList = myDataset
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.simple_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.item.findViewById<TextView>(android.R.id.text1).text =
            filteredList[position].lcdText
        // A touch highlight belongs to the row touched, not to this view when it is bound again.
        holder.item.findViewById<TextView>(android.R.id.text1).background = null

        // The listener captures the position passed to this bind, so a row's touch and click both
        // refer to the item it was last bound with.
        holder.item.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    view.findViewById<TextView>(android.R.id.text1)
                        .setBackgroundColor(activity.resources.getColor(R.color.rowSelectedBackground))
                    if (lastClickedPosition != RecyclerView.NO_POSITION) {
                        // Rebinding the earlier row runs the background reset above, which removes
                        // its highlight.
                        notifyItemChanged(lastClickedPosition)
                    }
                    lastClickedPosition = position

                    // Returning false leaves the event unconsumed, so the click listener below
                    // still fires on release.
                    false
                }
                else
                -> false
            }
        }

        holder.item.setOnClickListener {
            // After filtering, tapping the third shown row passes filteredList[2], not the third
            // item of the full list.
            val args: Bundle = bundleOf("lcd" to filteredList[position])
            navController.navigate(
                R.id.action_navigate_to_j15_lcds_policy_article_viewer,
                args
            )
        }
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }

    private var cachedFilter: Filter? = null

    /**
     * The filter is built on the first request, and the same instance is returned afterwards.
     */
    override fun getFilter(): Filter {
        if (cachedFilter == null)
            cachedFilter = J15LCDsFragmentAdapterFilter()

        return cachedFilter!!
    }

    private inner class J15LCDsFragmentAdapterFilter: Filter() {
        /**
         * Filter runs this on a worker thread. A blank constraint, meaning only spaces or control
         * characters, restores the full list.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()

            if (constraint.toString().trim { it <= ' ' }.isEmpty()) {
                results.values = originalList
                results.count = originalList.size
            } else {
                val filterResultsData: MutableList<J15LCD> = mutableListOf()
                for (orig in originalList) {
                    // This is a case-insensitive substring match on either field: "abc" matches an
                    // lcdText of "XABCY" or an hcpcsCodes of "abc1".
                    if (orig.lcdText.uppercase()
                            .contains(constraint.toString().uppercase())
                        || orig.hcpcsCodes.uppercase()
                            .contains(constraint.toString().uppercase())
                    ) {
                        filterResultsData.add(orig)
                    }
                }
                results.values = filterResultsData
                results.count = filterResultsData.size
            }

            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Filter delivers results on the UI thread, so the list is swapped and the
            // RecyclerView notified there.
            filteredList = results.values as List<J15LCD>
            notifyDataSetChanged()
        }
    }

    fun resetData() {
        // Only the list is swapped and no notify call is made here, so the shown rows change only
        // on a later refresh.
        filteredList = originalList
    }
}
