package com.sydaria.android.cgsgomobile.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.sydaria.android.cgsgomobile.R

/**
 * A destination whose content is not in the app (the About, CGS Medicare and CMS News tabs, MBI, and J15 News
 * & Publications): it shows the title that its navigation graph gives it.
 */
class TitleFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_title, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.title_text).text = findNavController().currentDestination?.label
    }

    override fun firebaseScreenName(): String = findNavController().currentDestination?.label.toString()
}
