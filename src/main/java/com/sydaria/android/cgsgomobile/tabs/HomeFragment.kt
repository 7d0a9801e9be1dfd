/*
 * Lets the user pick a jurisdiction and manage push-notification topics from the home screen. Each
 * jurisdiction button stores its choice in RESTClient's shared field and navigates to either the
 * J15 or the DME home. Four side trays show and toggle topic subscriptions. The subscribed state
 * is kept in the "CGS" shared preferences under "<topic>_Subscribed". A tap on a tray's sub/unsub
 * control reads that flag and calls subscribeToTopic or unsubscribeFromTopic. Those calls block
 * touch and show the progress bar, write the flag only on success, then restore input and redraw
 * the trays through refreshSubUnsub.
 */
package com.sydaria.android.cgsgomobile.tabs

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.fragment.findNavController
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.extensions.disableUserInteraction
import com.sydaria.android.cgsgomobile.extensions.enableUserInteraction
import com.sydaria.android.cgsgomobile.util.StringUtil
import com.google.firebase.messaging.FirebaseMessaging

class HomeFragment : BaseFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag the fragment is not asked to build a menu, so onCreateOptionsMenu
        // would never run.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_home, menu)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        view.findViewById<View>(R.id.btn_j15_part_a).setOnClickListener {
            // The jurisdiction is stored before navigating, and the three J15 buttons share one
            // destination, so this stored value is the only thing that tells them apart.
            RESTClient.selectedJurisdiction = RESTClient.Jurisdiction.J15_PART_A
            findNavController().navigate(R.id.action_navigate_to_j15_home)
        }

        view.findViewById<View>(R.id.btn_j15_part_b).setOnClickListener {
            RESTClient.selectedJurisdiction = RESTClient.Jurisdiction.J15_PART_B
            findNavController().navigate(R.id.action_navigate_to_j15_home)
        }


        view.findViewById<View>(R.id.btn_j15_hhh).setOnClickListener {
            RESTClient.selectedJurisdiction = RESTClient.Jurisdiction.J15_HHH
            findNavController().navigate(R.id.action_navigate_to_j15_home)
        }


        // Both DME buttons lead to the DME home and differ only in the jurisdiction they store.
        view.findViewById<View>(R.id.btn_jb_dme).setOnClickListener {
            RESTClient.selectedJurisdiction = RESTClient.Jurisdiction.JB_DME
            findNavController().navigate(R.id.action_navigate_to_dme_home)
        }

        view.findViewById<View>(R.id.btn_jc_dme).setOnClickListener {
            RESTClient.selectedJurisdiction = RESTClient.Jurisdiction.JC_DME
            findNavController().navigate(R.id.action_navigate_to_dme_home)
        }

        view.findViewById<View>(R.id.notification_tray_j15partab_sub_unsub).setOnClickListener {
            // Part A and Part B share a single topic whose name joins their two strings with
            // "_and_". refreshSubUnsub rebuilds the same name, so the two must stay identical or
            // the tray would read a different flag than the one the click writes.
            val jurisdiction = StringUtil.firebaseStringForJurisdiction(RESTClient.Jurisdiction.J15_PART_A) + "_and_" + StringUtil.firebaseStringForJurisdiction(RESTClient.Jurisdiction.J15_PART_B)

            // A key that was never written reads as false, so the first tap on a tray always
            // subscribes.
            val isSub = requireContext().getSharedPreferences("CGS", Context.MODE_PRIVATE).getBoolean(jurisdiction + "_Subscribed", false)

            if (isSub) {
                unsubscribeFromTopic(jurisdiction)
            } else {
                subscribeToTopic(jurisdiction)
            }
        }

        view.findViewById<View>(R.id.notification_tray_j15hhh_sub_unsub).setOnClickListener {
            val jurisdiction = StringUtil.firebaseStringForJurisdiction(RESTClient.Jurisdiction.J15_HHH)

            val isSub = requireContext().getSharedPreferences("CGS", Context.MODE_PRIVATE).getBoolean(jurisdiction + "_Subscribed", false)

            if (isSub) {
                unsubscribeFromTopic(jurisdiction)
            } else {
                subscribeToTopic(jurisdiction)
            }
        }

        view.findViewById<View>(R.id.notification_tray_jbdme_sub_unsub).setOnClickListener {
            val jurisdiction = StringUtil.firebaseStringForJurisdiction(RESTClient.Jurisdiction.JB_DME)

            val isSub = requireContext().getSharedPreferences("CGS", Context.MODE_PRIVATE).getBoolean(jurisdiction + "_Subscribed", false)

            if (isSub) {
                unsubscribeFromTopic(jurisdiction)
            } else {
                subscribeToTopic(jurisdiction)
            }
        }

        view.findViewById<View>(R.id.notification_tray_jc_dme_sub_unsub).setOnClickListener {
            val jurisdiction = StringUtil.firebaseStringForJurisdiction(RESTClient.Jurisdiction.JC_DME)

            val isSub = requireContext().getSharedPreferences("CGS", Context.MODE_PRIVATE).getBoolean(jurisdiction + "_Subscribed", false)

            if (isSub) {
                unsubscribeFromTopic(jurisdiction)
            } else {
                subscribeToTopic(jurisdiction)
            }
        }

        // The call is posted rather than made directly because refreshSubUnsub reads a tray's
        // width, which is 0 before layout. A 0 width gives a 0 offset, and the trays would then
        // not collapse. Passing false snaps them into place without animation.
        Handler().postDelayed({refreshSubUnsub(view, false)}, 15)
    }


    override fun firebaseScreenName(): String {
        return "Home"
    }

    override fun addJurisdictionToScreenViewEvent(): Boolean {
        return false
    }


    /**
     * Repaints every tray from its stored flag, then collapses any tray that is open. A tray
     * counts as open when its translationX is exactly 0f. triggerAnimations is true after a
     * subscription change, so the open tray slides shut, and false on first display. Each call
     * replaces the trays' click listeners, so repeated calls do not stack handlers.
     */
    private fun refreshSubUnsub(view: View, triggerAnimations: Boolean){

        val j15PartABJurisdiction = StringUtil.firebaseStringForJurisdiction(RESTClient.Jurisdiction.J15_PART_A) + "_and_" + StringUtil.firebaseStringForJurisdiction(RESTClient.Jurisdiction.J15_PART_B)
        val j15HHHJurisdiction = StringUtil.firebaseStringForJurisdiction(RESTClient.Jurisdiction.J15_HHH)
        val jBDMEJurisdiction = StringUtil.firebaseStringForJurisdiction(RESTClient.Jurisdiction.JB_DME)
        val jCDMEJurisdiction = StringUtil.firebaseStringForJurisdiction(RESTClient.Jurisdiction.JC_DME)


        val j15PartABIsSub = requireContext().getSharedPreferences("CGS", Context.MODE_PRIVATE).getBoolean(j15PartABJurisdiction + "_Subscribed", false)
        val j15HHHIsSub = requireContext().getSharedPreferences("CGS", Context.MODE_PRIVATE).getBoolean(j15HHHJurisdiction + "_Subscribed", false)
        val jBDMEIsSub = requireContext().getSharedPreferences("CGS", Context.MODE_PRIVATE).getBoolean(jBDMEJurisdiction + "_Subscribed", false)
        val jCDMEIsSub = requireContext().getSharedPreferences("CGS", Context.MODE_PRIVATE).getBoolean(jCDMEJurisdiction + "_Subscribed", false)

        val j15PartABTray = view.findViewById<ConstraintLayout>(R.id.notification_tray_j15partab)
        val j15HHHTray = view.findViewById<ConstraintLayout>(R.id.notification_tray_j15hhh)
        val jBDMETray = view.findViewById<ConstraintLayout>(R.id.notification_tray_jbdme)
        val jCDMETray = view.findViewById<ConstraintLayout>(R.id.notification_tray_jc_dme)

        // Collapsed trays are shifted right by 85% of their width
        val viewWidth = j15PartABTray.width
        // All four trays use the offset taken from the Part A/B tray's width. For example, a 400
        // px wide tray gives 400 × 0.85 = 340 px.
        val position = viewWidth.toFloat() * 0.85f


        j15PartABTray.setBackgroundResource(if(j15PartABIsSub) R.drawable.ic_btn_j15ab_sub else R.drawable.ic_btn_j15ab_unsub)
        j15PartABTray.setOnClickListener {


            // Toggles the tray: from 0 it slides out to the offset, and from anywhere else it
            // returns to 0. A tray that is still mid-animation has a non-zero translationX, so
            // tapping it then sends it back to 0.
            val toVal = if (j15PartABTray.translationX == 0f) position else 0f

            val animation = ObjectAnimator.ofFloat(j15PartABTray, "translationX", toVal)
            animation.duration = 200
            animation.start()
        }


        // Trays that are already away from 0 are left where they are. Only an open tray is moved
        // to the collapsed offset.
        if (j15PartABTray.translationX == 0f){

            if (triggerAnimations) {
                val animation = ObjectAnimator.ofFloat(j15PartABTray, "translationX", position)
                animation.duration = 200
                animation.start()
            }else{
                j15PartABTray.translationX = position
            }
        }


        // Same background, toggle and collapse steps as the Part A/B tray, driven by the HHH flag.
        j15HHHTray.setBackgroundResource(if(j15HHHIsSub) R.drawable.ic_btn_j15hhh_sub else R.drawable.ic_btn_j15hhh_unsub)
        j15HHHTray.setOnClickListener {

            val toVal = if (j15HHHTray.translationX == 0f) position else 0f

            val animation = ObjectAnimator.ofFloat(j15HHHTray, "translationX", toVal)
            animation.duration = 200
            animation.start()
        }


        if (j15HHHTray.translationX == 0f){

            if (triggerAnimations) {
                val animation = ObjectAnimator.ofFloat(j15HHHTray, "translationX", position)
                animation.duration = 200
                animation.start()
            }else{
                j15HHHTray.translationX = position
            }
        }

        // Same steps again for the JB DME tray, using the offset measured from the Part A/B tray.
        jBDMETray.setBackgroundResource(if(jBDMEIsSub) R.drawable.ic_btn_jbdme_sub else R.drawable.ic_btn_jbdme_unsub)
        jBDMETray.setOnClickListener {
            val toVal = if (jBDMETray.translationX == 0f) position else 0f

            val animation = ObjectAnimator.ofFloat(jBDMETray, "translationX", toVal)
            animation.duration = 200
            animation.start()
        }

        if (jBDMETray.translationX == 0f){

            if (triggerAnimations) {
                val animation = ObjectAnimator.ofFloat(jBDMETray, "translationX", position)
                animation.duration = 200
                animation.start()
            }else{
                jBDMETray.translationX = position
            }
        }

        // Same steps for the JC DME tray.
        jCDMETray.setBackgroundResource(if(jCDMEIsSub) R.drawable.ic_btn_jcdme_sub else R.drawable.ic_btn_jcdme_unsub)
        jCDMETray.setOnClickListener {
            val toVal = if (jCDMETray.translationX == 0f) position else 0f

            val animation = ObjectAnimator.ofFloat(jCDMETray, "translationX", toVal)
            animation.duration = 200
            animation.start()
        }

        if (jCDMETray.translationX == 0f){

            if (triggerAnimations) {
                val animation = ObjectAnimator.ofFloat(jCDMETray, "translationX", position)
                animation.duration = 200
                animation.start()
            }else{
                jCDMETray.translationX = position
            }
        }

    }



    /**
     * Shows loading before the request starts. The completion listener then runs whether the
     * request succeeds or fails.
     */
    private fun subscribeToTopic(jurisdiction: String){

        enableLoadingBehavior()
        // The task may complete after this screen's view is gone, so the listener keeps to the activity.
        val activity = requireActivity()
        FirebaseMessaging.getInstance().subscribeToTopic(jurisdiction)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // The flag is written only when the topic call succeeds. After a failure
                        // the flag is unchanged, so the redraw shows the previous state. commit()
                        // writes synchronously before the redraw reads the flag.
                        val editor = activity.getSharedPreferences("CGS", Context.MODE_PRIVATE).edit()
                        editor.putBoolean(jurisdiction + "_Subscribed", true)
                        editor.commit()
                    }

                    // The loading state is cleared on both success and failure, so touch is never
                    // left disabled after the task completes.
                    disableLoadingBehavior(activity)

                    // If the fragment's view has been destroyed, view is null and no redraw
                    // happens. The stored flag and the loading state are still updated.
                    view?.let { refreshSubUnsub(it, true) }
                }
    }

    /**
     * Mirror of subscribeToTopic: on success it stores false under the same key, then clears
     * loading and redraws the trays.
     */
    private fun unsubscribeFromTopic(jurisdiction: String){

        enableLoadingBehavior()
        val activity = requireActivity()
        FirebaseMessaging.getInstance().unsubscribeFromTopic(jurisdiction)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val editor = activity.getSharedPreferences("CGS", Context.MODE_PRIVATE).edit()
                        editor.putBoolean(jurisdiction + "_Subscribed", false)
                        editor.commit()
                    }

                    disableLoadingBehavior(activity)

                    view?.let { refreshSubUnsub(it, true) }
                }

    }
    /**
     * Must run while the fragment is attached, because requireActivity() throws otherwise. The
     * progress bar lookup uses a safe call, so an activity without that view only has its touch
     * disabled.
     */
    private fun enableLoadingBehavior() {
        // Disable touch
        requireActivity().disableUserInteraction()

        requireActivity().findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    /**
     * Takes the activity captured before the request instead of calling requireActivity(), because
     * it runs from the completion callback, when the fragment may already be detached.
     */
    private fun disableLoadingBehavior(activity: Activity) {
        // enable touch
        activity.enableUserInteraction()

        activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
    }
}
