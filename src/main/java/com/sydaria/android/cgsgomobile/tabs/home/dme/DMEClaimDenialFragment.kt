/*
 * Sends the text typed in the search field, together with the selected jurisdiction, to the claim
 * denial resolution API, and on an "OK" reply opens the results screen with the parsed response.
 * onViewCreated wires the search button to search and swaps the plus or minus icon of the tap text
 * as the expandable section opens and closes. search checks connectivity before anything else,
 * then blocks input and shows the activity's progress bar while the request runs. The reply
 * callback restores input and the progress bar before it decides anything else. A transport error,
 * a body that is not JSON and any diagnostic other than "OK" all end in the same no-connection
 * alert.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetDMEClaimDenialResolutionResponse
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.extensions.disableUserInteraction
import com.sydaria.android.cgsgomobile.extensions.enableUserInteraction
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.util.DialogUtil
import com.sydaria.android.cgsgomobile.util.NetworkUtil
import com.sydaria.android.cgsgomobile.util.SimpleRESTCache
import com.sydaria.android.cgsgomobile.util.StringUtil
import com.sydaria.android.cgsgomobile.view.ExpandableLayout
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

class DMEClaimDenialFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_dme_claim_denial, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val mainText = view.findViewById<TextView>(R.id.text)
        // The heading text is chosen from the currently selected jurisdiction, and is read only
        // once when the view is built.
        mainText.text = StringUtil.stringForJurisdiction(RESTClient.selectedJurisdiction)

        view.findViewById<View>(R.id.search_button).setOnClickListener {
            search()
        }

        val expandableLayout: ExpandableLayout = view.findViewById(R.id.expand_layout)
        expandableLayout.setOnExpandListener(object : ExpandableLayout.OnExpandListener {
            override fun onExpand(expanded: Boolean) {
                // The view is looked up on every toggle, and its left icon shows minus while the
                // section is expanded and plus while it is collapsed.
                val tapTextView = view.findViewById<TextView>(R.id.tap_text)
                if (expanded) {
                    tapTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_minus, 0, 0, 0)
                } else {
                    tapTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_plus, 0, 0, 0)
                }
            }
        })
    }

    /**
     * Reads the search field and posts it as a JSON body with Fuel; the asynchronous reply either
     * navigates to the results screen or shows an alert.
     */
    private fun search() {
        val view = requireView()
        val searchEditText = view.findViewById<EditText>(R.id.search_edittext)
        // The text is trimmed, so input made only of spaces counts as empty and sends no request.
        val submission = searchEditText.text.toString().trim()
        if (submission.isEmpty()) {
            // nothing to search for
        }
        else {
            val activity = requireActivity()
            val whichAPI = RESTClient.API.GetDMEClaimDenialResolution
            // The user's text is sent under the txtANSIReasonCode key, and the jurisdiction is
            // added to it below.
            val parameters = mapOf("txtANSIReasonCode" to submission)
            val onFailure: ((diagnostic: String) -> Unit)? = null
            val swipeRefreshLayout: SwipeRefreshLayout? = null

            // First try cache
            if (parameters == null) {
                val responseJSON = SimpleRESTCache.getCachedResponseForAPI(whichAPI, RESTClient.selectedJurisdiction)
                if (responseJSON.isNotEmpty()) {
                    val response = Gson().fromJson(responseJSON, GetDMEClaimDenialResolutionResponse::class.java)

                    hideKeyboardFrom(requireActivity(), searchEditText)

                    val bundle = bundleOf(
                        "claimDenial" to response
                    )
                    findNavController().navigate(R.id.action_navigate_to_dme_claim_denial_results, bundle)
                    return
                }
            }

            // With no connection the alert is shown and nothing is sent, so input has not yet been
            // disabled and needs no restoring.
            if (!NetworkUtil.isNetworkConnected(activity)) {
                DialogUtil.displayAlertDialog(
                    activity,
                    R.string.app_name,
                    R.string.dialog_message_no_connection,
                    android.R.string.ok
                )
                return
            }

            // Input stays blocked until the reply callback re-enables it, which that callback does
            // first on every path.
            activity.disableUserInteraction()
            activity.findViewById<ProgressBar>(R.id.progress_bar)?.apply {
                visibility = View.VISIBLE
            }

            // baseURL is a format string, and its placeholder takes the raw value of the chosen
            // API.
            val url = String.format(RESTClient.baseURL, whichAPI.rawValue)
            // Jurisdiction goes in first and the user parameters are merged over it, so a search
            // for " CO16 " sends {"Jurisdiction": <selected raw value>, "txtANSIReasonCode":
            // "CO16"}.
            val finalParameters = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)

            parameters?.let {
                finalParameters.putAll(it)
            }

            val json = Gson().toJson(finalParameters)

            Fuel.post(url)
                .jsonBody(json)
                .response { _, _, result ->
                    activity.enableUserInteraction()
                    // The progress bar is hidden, and input re-enabled, before the isAdded check,
                    // so the activity is not left blocked after the user leaves this screen.
                    activity.findViewById<ProgressBar>(R.id.progress_bar)?.apply {
                        visibility = View.GONE
                    }
                    // The screen was left while the request ran: there is nothing to show the reply on.
                    if (!isAdded) return@response

                    // The result destructures into the body bytes on success or the error on
                    // failure.
                    val (data, error) = result
                    var success = false
                    var diagnostic = ""
                    if (error == null) {
                        var json = String(data!!)
                        // The body is first read as a generic map only to pull out the Diagnostics
                        // string, and a body that is not valid JSON gives null and so an empty
                        // diagnostic.
                        val map = try { Gson().fromJson<Map<String, Any>>(
                            json, object : TypeToken<Map<String, Any>>() {}.type) } catch (e: JsonSyntaxException) { null }
                        diagnostic = map?.get("Diagnostics") as? String ?: ""
                        // Only an exact "OK" counts as success. Any other value, or a body that is
                        // not JSON, falls through to the failure handling below.
                        success = "OK" == diagnostic
                        if (success) {
                            // The body is parsed a second time, into the typed response, only once
                            // success is known.
                            val response = Gson().fromJson(json, GetDMEClaimDenialResolutionResponse::class.java)

                            hideKeyboardFrom(requireActivity(), searchEditText)

                            val bundle = bundleOf(
                                "claimDenial" to response
                            )
                            // The whole parsed response travels in the bundle under claimDenial,
                            // the key that the results screen reads back.
                            findNavController().navigate(R.id.action_navigate_to_dme_claim_denial_results, bundle)

                            if (parameters == null) {
                                // only cache result of the default call which has no parameters
                                SimpleRESTCache.cacheResponseForAPI(whichAPI, RESTClient.selectedJurisdiction, json)
                            }
                        }
                    }
                    else {
                        // An error is only logged, and success stays false, so the alert below
                        // follows.
                        Log.d("CGS", error.toString())
                    }

                    if (!success) {
                        if (onFailure != null) {
                            onFailure(diagnostic)
                        }
                        else {
                            swipeRefreshLayout?.isRefreshing = false
                            // The same no-connection alert is shown for every failure, whether a
                            // transport error, an unparsable body or a diagnostic other than OK.
                            DialogUtil.displayAlertDialog(
                                activity,
                                R.string.app_name,
                                R.string.dialog_message_no_connection,
                                android.R.string.ok
                            )
                        }
                    }
                }
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view, and is called just before
     * each navigation to the results screen.
     */
    fun hideKeyboardFrom(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun firebaseScreenName(): String {
        return "Claim Denial Resolution"
    }
}
