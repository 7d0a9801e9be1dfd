/*
 * Lists DMELCD entries in a RecyclerView, one row per entry showing its LCD text, and narrows the
 * list by search text. The adapter keeps two lists: the full list it was given, and the list the
 * rows are bound from. The filter builds its matches from the full list. publishResults then swaps
 * the shown list and redraws all rows. Touching a row highlights it and refreshes the row touched
 * before it. Clicking a row navigates to the policy article viewer with that entry passed under
 * "lcd".
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.app.Activity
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
import com.sydaria.android.cgsgomobile.api.DMELCD
import java.util.Locale

class DMELCDsFragmentAdapter(
        private val activity : Activity,
        private val navController: NavController,
        myDataset : List<DMELCD>
) : RecyclerView.Adapter<DMELCDsFragmentAdapter.ViewHolder>(), Filterable {

    /**
     * Rows are bound and counted from this list. It starts as the full list and is replaced only
     * by publishResults or resetData.
     */
    private var _filteredList: List<DMELCD> = myDataset
    /**
     * This list is never reassigned, so each search starts from all entries and a shorter query
     * can widen the results again.
     */
    private val _originalList : List<DMELCD> = myDataset

    class ViewHolder(val item: View) : RecyclerView.ViewHolder(item)

    /**
     * The filter is created on the first getFilter call and the same instance is returned after
     * that.
     */
    private var _filter : DMELCDsFragmentAdapterFilter? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.simple_list_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Holds the position of the row that last got ACTION_DOWN, or -1 before any touch. It is used
     * to clear that row's highlight.
     */
    private var lastClickedPosition = -1

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Show the LCD text
        val textView = holder.item.findViewById<TextView>(android.R.id.text1)
        textView.text = _filteredList[position].lcdText
        // A touch highlight belongs to the row touched, not to this view when it is bound again.
        textView.background = null

        // The following allows the user to be able to see which row they are "hovering" over
        holder.item.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Highlight the background
                v.findViewById<TextView>(android.R.id.text1).setBackgroundColor(
                        activity.resources.getColor(R.color.rowSelectedBackground))
                // Refresh the previously touched row
                if (lastClickedPosition != -1) {
                    // Rebinding the earlier row runs the background reset in onBindViewHolder. For
                    // example, touching row 3 and then row 5 clears row 3's highlight.
                    notifyItemChanged(lastClickedPosition)
                }
                // Preserve the last position.
                lastClickedPosition = position
            }
            // Returning false leaves the touch unconsumed, so the click listener below still runs.
            return@setOnTouchListener false
        }

        holder.item.setOnClickListener {
            // Add data to arguments
            val dataToPass = bundleOf("lcd" to _filteredList[position])
            navController.navigate(R.id.action_navigate_to_dme_lcds_policy_article_viewer, dataToPass)
        }

    }

    override fun getItemCount() = _filteredList.size

    override fun getFilter(): Filter {
        if (_filter == null){
            _filter = DMELCDsFragmentAdapterFilter()
        }

        // This cannot be null here, because it was assigned just above when empty.
        return _filter!!
    }

    fun resetData(){
        // No notify call is made here, so visible rows change only when the adapter is next
        // refreshed.
        _filteredList = _originalList
    }

    private inner class DMELCDsFragmentAdapterFilter : Filter(){
        override fun performFiltering(constraint: CharSequence): FilterResults {

            val filterResults = FilterResults()

            // If search text is blank...then load original all LCDs.
            if(constraint.toString().trim { it <= ' ' }.isEmpty()){
                filterResults.values = _originalList
                filterResults.count = _originalList.size

                return filterResults
            }

            // Locale.ROOT keeps case conversion independent of the device language. For example,
            // "wheel" becomes "WHEEL" and matches text containing "Wheelchair".
            val uppercaseConstraint = constraint.toString().uppercase(Locale.ROOT)
            val temp : ArrayList<DMELCD> = ArrayList()
            for(item in _originalList){

                // Convert everything to uppercase
                val uppercaseLCDText = item.lcdText.uppercase(Locale.ROOT)
                val uppercaseHCPCSCodes = item.hcpcsCodes.uppercase(Locale.ROOT)
                val uppercaseHCPCSModifiers = item.hcpcsModifiers.uppercase(Locale.ROOT)

                // Compare...
                if(uppercaseLCDText.contains(uppercaseConstraint)){
                    temp.add(item)
                }else if (uppercaseHCPCSCodes.contains((uppercaseConstraint))){
                    // Will search HCPCS codes too
                    temp.add(item)
                }else if (uppercaseHCPCSModifiers.contains((uppercaseConstraint))){
                    // Will search HCPCS modifiers too
                    temp.add(item)
                }
            }

            // Set results
            filterResults.values = temp
            filterResults.count = temp.size

            return filterResults
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // The cast relies on performFiltering always storing a List<DMELCD> in values.
            _filteredList = results.values as List<DMELCD>
            this@DMELCDsFragmentAdapter.notifyDataSetChanged()
        }

    }

}
