/*
 * Shows a searchable list of drug fee entries, each row giving a code and a description. getCount,
 * getItem and getItemId all read _filteredList, which starts as the full list. The filter replaces
 * it with a new list and then notifies, so the list shows the matches. getView reuses recycled
 * rows through a view holder kept in each row's tag. resetData points _filteredList back at the
 * full list.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.DMEDrugFee

/**
 * Counts, items and ids come from this class's own lists rather than from ArrayAdapter's stored
 * copy, so the overrides below must all read the same list.
 */
class DrugFeesAdapter(context: Context?, objects: List<DMEDrugFee>) :
    ArrayAdapter<DMEDrugFee>(context!!, R.layout.list_item_drug_fee, objects), Filterable {
    // The list of Drug Fee items when filtering.
    private var _filteredList: List<DMEDrugFee>

    // The original list of Drug Fee items.
    private val _originalList: List<DMEDrugFee>
    /**
     * Created on the first getFilter call and returned again on every later call.
     */
    private var _filter: Filter? = null

    init {
        // Both fields start as the same list; filtering only swaps _filteredList for a new list,
        // so _originalList always keeps every item.
        _filteredList = objects
        _originalList = objects
    }

    override fun getCount(): Int {
        return _filteredList.size
    }

    override fun getItem(position: Int): DMEDrugFee {
        return _filteredList[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is the item's hashCode widened to Long, so two items with equal hash codes share
        // an id.
        return _filteredList[position].hashCode().toLong()
    }

    /**
     * Holds a row's two text views so findViewById runs once per inflated row, not on every bind.
     */
    private class DrugFeeViewHolder {
        lateinit var hcpcsCode: TextView
        lateinit var description: TextView
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        var row = convertView

        // A null convertView means there is no recycled row to reuse; otherwise the holder saved
        // in the row's tag is reused.
        val holder = if (row == null) {
            val inflater =
                LayoutInflater.from(viewGroup.context)

            // Inflation of the layout area.
            row = inflater.inflate(R.layout.list_item_drug_fee, viewGroup, false)

            // The holder representative view.
            val holder = DrugFeeViewHolder()

            holder.hcpcsCode = row.findViewById<View>(R.id.hcpcs_code_textview) as TextView
            holder.description = row.findViewById<View>(R.id.description_textview) as TextView
            // Saving the holder in the tag lets a recycled row get it back in the else branch.
            row.tag = holder

            holder

        } else {
            row.tag as DrugFeeViewHolder
        }

        val drugFee = getItem(position)
        holder.hcpcsCode.text = drugFee.code
        holder.description.text = drugFee.description

        // row is non-null here in both branches: either it was passed in or it was just inflated.
        return row!!
    }

    override fun getFilter(): Filter {
        if (_filter == null) {
            _filter =
                DrugFeesAdapterFilter()
        }

        return _filter!!
    }

    fun resetData() {
        _filteredList = _originalList
    }

    private inner class DrugFeesAdapterFilter : Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterResults = FilterResults()

            // Characters up to the space are trimmed, so an empty or whitespace-only constraint
            // such as "   " becomes empty and restores the full list.
            if (constraint.toString().trim { it <= ' ' }.isEmpty()) {
                // No filtering, display original data.
                filterResults.values = _originalList
                filterResults.count = _originalList.size
            } else {
                // Collect the items whose code or description contains the filter text.
                val tempList = ArrayList<DMEDrugFee>()
                // Filter will occur here...
                val query = constraint.toString().uppercase()

                for (item in _originalList) {
                    if (item.code.uppercase().contains(query) ||
                        item.description.uppercase().contains(query)
                    ) {
                        // Item matches filter
                        tempList.add(item)
                    }
                }

                filterResults.values = tempList
                filterResults.count = tempList.size
            }

            // Filter runs performFiltering on a worker thread and publishResults on the UI thread,
            // so the adapter's list changes only in publishResults.
            return filterResults
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // The filtered data.
            _filteredList = results.values as List<DMEDrugFee>
            // Assigning the list before notifying lets getCount and getView see the new list when
            // the list view redraws.
            notifyDataSetChanged()
        }
    }
}
