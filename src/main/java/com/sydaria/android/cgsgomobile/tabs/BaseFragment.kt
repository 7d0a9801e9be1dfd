/*
 * Base class for the tab fragments. It obtains the host activity as a BaseFragmentCallback in
 * onAttach and keeps it until onDetach. On every start it tells the host which fragment is current
 * and whether it has an options menu. On every resume it logs a screen_view analytics event named
 * by the subclass. The survey menu item asks Qualtrics to evaluate intercepts and shows each one
 * that passes.
 */
package com.sydaria.android.cgsgomobile.tabs

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.util.StringUtil
import com.google.firebase.analytics.FirebaseAnalytics
import com.qualtrics.digital.Qualtrics

abstract class BaseFragment : Fragment() {

    /**
     * Only non-null between onAttach and onDetach, which is why onStart uses safe calls.
     */
    private var _callback: BaseFragmentCallback? = null

    open fun overrideBackButton(): Boolean {
        return false
    }

    /**
     * Sent as SCREEN_NAME in the screen_view event logged on each resume.
     */
    abstract fun firebaseScreenName(): String

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the host is told again whenever this fragment returns to the
        // foreground, and the action bar follows this fragment's options-menu flag.
        _callback?.setCurrentFragment(this)
        _callback?.customizeActionBar(this.hasOptionsMenu())
    }

    override fun onResume() {
        super.onResume()
        // A new bundle is built per resume, so every return to this screen logs its own
        // screen_view.
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, firebaseScreenName())
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, javaClass.simpleName)
        if (addJurisdictionToScreenViewEvent()) {
            bundle.putString("jurisdiction", StringUtil.firebaseStringForJurisdiction(RESTClient.selectedJurisdiction))
        }
        FirebaseAnalytics.getInstance(requireContext()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    // This weirdness is so we can get access to the Activity callback
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        try {
            // The cast throws if the host does not implement the callback; it is rethrown with a
            // message naming the activity.
            _callback = activity as BaseFragmentCallback
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement BaseFragmentCallback")
        }
    }

    override fun onDetach() {
        super.onDetach()
        _callback = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_survey) {
            // Evaluation reports back asynchronously, and true is returned before any intercept is
            // shown.
            Qualtrics.instance().evaluateProject { interceptResults ->
                interceptResults.entries.forEach {
                    val interceptName = it.key
                    val results = it.value
                    if (results.passed()) {
                        // Intercept passed targeting logic - display the intercept prompt.
                        Qualtrics.instance().displayIntercept(requireActivity(), interceptName)
                    }
                }
            }
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    // Override this to leave the jurisdiction out of the screen_view event
    open fun addJurisdictionToScreenViewEvent(): Boolean {
        return true
    }
}
