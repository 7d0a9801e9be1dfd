/*
 * Looks up the description of an HCPCS code for the selected jurisdiction and shows it under the
 * search box. A tap on the search button runs search(), which checks the connection and then posts
 * the jurisdiction and the trimmed term as JSON through Fuel. While the request runs, user
 * interaction is disabled and the activity's progress bar is shown. The callback restores both,
 * then hands the raw JSON to the local onSuccess only when its Diagnostics field equals "OK"; any
 * other outcome shows the no-connection dialog.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetDMEHCPCSDescriptionResponse
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.extensions.disableUserInteraction
import com.sydaria.android.cgsgomobile.extensions.enableUserInteraction
import com.sydaria.android.cgsgomobile.extensions.hideKeyboard
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.util.DialogUtil
import com.sydaria.android.cgsgomobile.util.NetworkUtil
import com.sydaria.android.cgsgomobile.util.SimpleRESTCache
import com.sydaria.android.cgsgomobile.util.StringUtil
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

class DMEHCPCSLookupFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dme_hcpcs_lookup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The jurisdiction label is set once, when the view is created, from the shared RESTClient
        // selection.
        view.findViewById<TextView>(R.id.text).text = StringUtil.stringForJurisdiction(RESTClient.selectedJurisdiction)

        view.findViewById<View>(R.id.search_button).setOnClickListener { search() }
    }

    private fun search() {
        val searchEditText = requireView().findViewById<EditText>(R.id.search_edittext)
        val searchTerm = searchEditText.text.toString().trim()
        // A blank or whitespace-only entry sends nothing and leaves any earlier result on screen.
        if (searchTerm.isEmpty()) {
            return
        }

        // The previous result is hidden before the new lookup starts, so a failed lookup leaves
        // the result area hidden rather than pairing an old description with the new code.
        requireView().findViewById<View>(R.id.result_container).visibility = View.INVISIBLE

        // The code shown is the trimmed term as typed, not one echoed back by the server. A reply
        // that comes after the screen was left has nothing to show on.
        fun onSuccess(json: String) {
            // The JSON is parsed into the typed response only after the callback has confirmed
            // Diagnostics is "OK".
            val response = Gson().fromJson(json, GetDMEHCPCSDescriptionResponse::class.java)
            if (view == null) return

            // The keyboard is hidden only once there is a result to show.
            requireActivity().hideKeyboard(searchEditText)
            requireView().findViewById<TextView>(R.id.hcpcs_text).text = searchTerm
            requireView().findViewById<TextView>(R.id.description_text).text = response.hcpcsDescription
            requireView().findViewById<View>(R.id.result_container).visibility = View.VISIBLE
        }

        // The activity is captured once. The network callback then works on this reference and
        // never calls requireActivity, which throws if the fragment has been detached.
        val activity: Activity = requireActivity()
        val api = RESTClient.API.GetDMEHCPCSDescription
        val additionalParams: Map<String, String>? = mapOf("txtHCPCS" to searchTerm)

        // Responses are only cached for requests without extra parameters
        if (additionalParams == null) {
            val cachedResponse = SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)
            if (cachedResponse.isNotEmpty()) {
                onSuccess(cachedResponse)
                return
            }
        }

        if (!NetworkUtil.isNetworkConnected(activity)) {
            DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
            return
        }

        // Both of these are undone at the top of the response callback, on success and failure
        // alike. The progress bar lookup uses ?. so a layout without one is tolerated.
        activity.disableUserInteraction()
        activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

        // For a term such as "E0601" the body becomes {"Jurisdiction": <raw jurisdiction value>,
        // "txtHCPCS": "E0601"}, with the jurisdiction key always present.
        val parameters = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
        if (additionalParams != null) {
            parameters.putAll(additionalParams)
        }

        // baseURL is a format pattern, and the API's raw value is substituted into it to form the
        // endpoint.
        val url = String.format(RESTClient.baseURL, api.rawValue)
        Fuel.post(url)
            .jsonBody(Gson().toJson(parameters))
            .response { _, _, result ->
                activity.enableUserInteraction()
                activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE

                // The Result pair carries bytes when error is null, which is what the !! below
                // depends on.
                val (bytes, error) = result
                val success: Boolean
                if (error == null) {
                    val json = String(bytes!!, Charsets.UTF_8)
                    // The body is parsed as a generic map only to read Diagnostics. Malformed JSON
                    // becomes a null map instead of an exception, and a non-string Diagnostics
                    // value becomes null through the as? cast.
                    val map: Map<String, Any>? = try { Gson().fromJson(json, object : TypeToken<Map<String, Any>>() {}.type) } catch (e: JsonSyntaxException) { null }
                    val diagnostics = map?.get("Diagnostics") as? String
                    // A reply whose Diagnostics value is anything other than "OK", or that is not
                    // JSON, gets the same no-connection dialog as a network error.
                    success = "OK" == diagnostics
                    if (success) {
                        onSuccess(json)
                        if (additionalParams == null) {
                            SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, json)
                        }
                    }
                } else {
                    // The failure is logged at debug level under the "CGS" tag, and the user sees
                    // only the generic dialog below.
                    Log.d("CGS", error.toString())
                    success = false
                }

                if (!success) {
                    DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
                }
            }
    }

    /**
     * This label is what the screen reports through BaseFragment's firebaseScreenName hook.
     */
    override fun firebaseScreenName(): String {
        return "HCPCS Code Lookup"
    }
}
