/*
 * Takes a claim control number typed by the user, checks its length and posts it with the selected
 * jurisdiction as JSON to the claim-information endpoint through Fuel. A reply whose Diagnostics
 * field is "OK" is parsed into GetDMEClaimInformationResponse and handed to the results screen in
 * a bundle under "claimInformation". Any other reply, a body that is not JSON, or a network error
 * goes to failureEvent, which shows an alert. User interaction is locked and a progress bar is
 * shown while the request runs, and both are restored at the start of the callback.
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
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetDMEClaimInformationResponse
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.extensions.disableUserInteraction
import com.sydaria.android.cgsgomobile.extensions.enableUserInteraction
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.util.DialogUtil
import com.sydaria.android.cgsgomobile.util.NetworkUtil
import com.sydaria.android.cgsgomobile.util.SimpleRESTCache
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

class DMECGSWizardFragment : BaseFragment() {

    override fun firebaseScreenName(): String {
        return "CGS Wizard"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_dme_cgs_wizard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The listener is attached here so submit runs only while the view exists, which view!! in
        // submit depends on.
        view.findViewById<View>(R.id.submit_button).setOnClickListener { submit() }
    }

    private fun submit() {
        val CCNEditText = view!!.findViewById<EditText>(R.id.code_edittext)
        // Trimming happens before the length check, so "  12345678901234 " becomes 14 characters
        // and passes.
        var currentCCN = CCNEditText.text.toString().trim()
        // A claim control number must be exactly 14 characters long
        if (currentCCN.length != 14) {
            DialogUtil.displayAlertDialog(requireActivity(),
                    R.string.app_name,
                    R.string.message_ccn_invalid,
                    android.R.string.ok)
            return
        }


        val context = requireActivity()
        val swipeContainer: SwipeRefreshLayout? = null
        val api = RESTClient.API.GetDMEClaimInformation
        // The CCN travels in this map and is merged into the request body after the jurisdiction.
        val parameters: Map<String, Any>? = mapOf<String, Any>("CCN" to currentCCN)
        // An empty message, as on a network error or a non-JSON body, is replaced by the no-data
        // string; otherwise the server's Diagnostics text is shown as is.
        val failureEvent: ((String) -> Unit)? = {
            val context = requireActivity()
            val appTitle = getString(R.string.app_name)
            val message = if (it.length > 0) it else getString(R.string.message_ccn_no_data)
            DialogUtil.displayAlertDialog(context, appTitle, message, android.R.string.ok)
        }

        var cachedResponse: String
        if (parameters == null) {
            cachedResponse = SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)
            if (cachedResponse.isNotEmpty()) {
                val response = Gson().fromJson(cachedResponse, GetDMEClaimInformationResponse::class.java)
                hideKeyboardFrom(requireActivity(), CCNEditText);
                val bundle = bundleOf("claimInformation" to response)
                findNavController().navigate(R.id.action_navigate_to_dme_cgs_wizard_results, bundle)
                return
            }
        }
        // The check runs before interaction is disabled, so an offline device gets an alert
        // without being left locked behind the progress bar.
        if (!NetworkUtil.isNetworkConnected(context)) {
            DialogUtil.displayAlertDialog(context, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
            return
        }
        context.disableUserInteraction()
        context.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
        // Jurisdiction is put in first and parameters are added after it, so a key of the same
        // name in parameters would overwrite it; the body here is {"Jurisdiction": ..., "CCN":
        // "..."}.
        val params = mutableMapOf<String, Any>("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
        parameters?.let { params += it }

        // baseURL is a format string whose placeholder is filled with the API's rawValue.
        val url = String.format(RESTClient.baseURL, api.rawValue)

        Fuel.post(url).jsonBody(Gson().toJson(params))
                .response { _, response, result ->
                    context.enableUserInteraction()
                    // Interaction is restored before the isAdded check, so the activity is
                    // unlocked even when the fragment has already gone.
                    context.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
                    // The screen was left while the request ran: there is nothing to show the reply on.
                    if (!isAdded) return@response

                    // Fuel's Result is split into its value and its error; only one of them is
                    // non-null.
                    val (bytes, error) = result
                    var success = false
                    var diagnostics = ""
                    if (error == null) {
                        val json = String(bytes!!)
                        // The body is first read as a generic map only to pull out Diagnostics,
                        // and then parsed a second time into the typed response on success.
                        val responseMap: Map<String, Any>? = try { Gson().fromJson(json,
                                object : TypeToken<Map<String, Any>>() {}.type) } catch (e: JsonSyntaxException) { null }
                        // Any Diagnostics value other than "OK" is passed to failureEvent and
                        // shown to the user as the alert text; a body that is not JSON passes "".
                        diagnostics = responseMap?.get("Diagnostics") as? String ?: ""
                        if ("OK" == diagnostics) {
                            val response = Gson().fromJson(json, GetDMEClaimInformationResponse::class.java)
                            hideKeyboardFrom(requireActivity(), CCNEditText);
                            val bundle = bundleOf("claimInformation" to response)
                            findNavController().navigate(R.id.action_navigate_to_dme_cgs_wizard_results,
                                    bundle)
                            // success is set only after navigation, so any reply other than "OK"
                            // falls through to the failure handling below.
                            success = true
                            if (parameters == null) {
                                SimpleRESTCache.cacheResponseForAPI(api,
                                        RESTClient.selectedJurisdiction,
                                        json)
                            }
                        }
                    } else {
                        // On a transport or HTTP error, diagnostics stays "", so the user sees the
                        // no-data message.
                        Log.d("CGS", error.toString())
                    }
                    if (!success) {
                        if (failureEvent != null) {
                            failureEvent(diagnostics)
                        } else {
                            swipeContainer?.isRefreshing = false

                            DialogUtil.displayAlertDialog(context,
                                    R.string.app_name,
                                    R.string.dialog_message_no_connection,
                                    android.R.string.ok)

                        }
                    }
                }

    }

     /**
      * The view's window token identifies which window's soft keyboard to hide; flag 0 asks for no
      * special hiding behaviour.
      */
     fun hideKeyboardFrom(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
