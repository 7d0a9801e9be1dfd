/*
 * Lists physician letters from maps that hold "title" and "url" entries. Each row shows the title.
 * A touch highlights that row, and a click navigates to the letter viewer, passing the title and
 * URL in a bundle. lastClickedPosition is shared across all rows: on each new touch, the
 * previously touched row is rebound, and onBindViewHolder clears its highlight.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.app.Activity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import com.sydaria.android.cgsgomobile.R
import com.google.gson.internal.LinkedTreeMap

class PhysicianLettersFragmentAdapter(
    private val activity: Activity,
    private val navController: NavController,
    private val myDataset: ArrayList<LinkedTreeMap<String, String>>,
) :
    RecyclerView.Adapter<PhysicianLettersFragmentAdapter.ViewHolder>() {

    /**
     * -1 means no row has been touched yet, so there is no earlier highlight to clear.
     */
    private var lastClickedPosition: Int = -1

    class ViewHolder(val item: View) : RecyclerView.ViewHolder(item)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.simple_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.item.findViewById<TextView>(android.R.id.text1).text = getTitle(position)
        // A touch highlight belongs to the row touched, not to this view when it is bound again.
        holder.item.findViewById<TextView>(android.R.id.text1).background = null

        // For example, touching row 2 and then row 5 rebinds row 2, which clears its background,
        // and then records 5 as the last touched row.
        holder.item.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                // last clicked row for coloring last clicked row indicator background
                view.findViewById<TextView>(android.R.id.text1)
                    .setBackgroundColor(activity.resources.getColor(R.color.rowSelectedBackground))

                // The notify happens before position is stored, so the row being cleared is the
                // old one and not the row just touched.
                if (lastClickedPosition != -1) notifyItemChanged(lastClickedPosition)
                lastClickedPosition = position
            }
            // false so the touch is not consumed and the click listener still fires
            return@setOnTouchListener false
        }

        // position is the one captured when this row was bound.
        holder.item.setOnClickListener {
            val title = getTitle(position)
            val url = getURL(position)
            // These keys must match the argument names read by the viewer destination.
            val bundle = bundleOf("pdfTitle" to title, "pdfUrl" to url)

            navController.navigate(
                R.id.action_navigate_to_physician_letter_viewer,
                bundle
            )
        }
    }

    override fun getItemCount() = myDataset.size

    private fun getTitle(position: Int): String {
        // The value is cast to String, so a map without a "title" entry makes the cast throw.
        return myDataset[position]["title"] as String
    }

    private fun getURL(position: Int): String {
        return myDataset[position]["url"] as String
    }
}
