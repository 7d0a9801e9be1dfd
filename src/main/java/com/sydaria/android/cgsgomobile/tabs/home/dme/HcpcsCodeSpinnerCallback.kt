/*
 * Handles the reply to a scenario-list request made for an HCPCS code and category, as a Fuel
 * response handler. It restores user interaction and hides the activity's progress bar, then drops
 * the reply if the fragment is no longer added. Otherwise it reads the JSON "Diagnostics" status.
 * On "OK" it rebuilds the view model's scenario list, refreshes the scenario spinner and submit
 * button, and may cache the raw JSON. Any other outcome goes to onFailure, or, without one, to a
 * no-connection dialog.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetDMEAMEScenarioListByHCPCSandCategoryResponse
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.api.Scenario
import com.sydaria.android.cgsgomobile.extensions.enableUserInteraction
import com.sydaria.android.cgsgomobile.util.DialogUtil
import com.sydaria.android.cgsgomobile.util.SimpleRESTCache
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import kotlin.text.Charsets

/**
 * onFailure, when given, takes over all failure handling and receives the diagnostics text;
 * swipeRefreshLayout is touched only when onFailure is null.
 */
class HcpcsCodeSpinnerCallback(private val activity: Activity,
                               private val additionalParams: Map<*, *>?,
                               private val api: RESTClient.API,
                               private val onFailure: ((String) -> Unit)?,
                               private val swipeRefreshLayout: SwipeRefreshLayout?,
                               private val fragment: DMEAMEFragment):
    Function3<Request, Response, Result<ByteArray, FuelError>, Unit> {
    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        activity.enableUserInteraction()
        // Interaction and the progress bar are restored before the isAdded check, so they are
        // undone even when the reply is then dropped.
        val progressBar = activity.findViewById<ProgressBar>(R.id.progress_bar)
        progressBar?.visibility = View.GONE
        // The screen was left while the request ran: there is nothing to show the reply on.
        if (!fragment.isAdded) return

        val (data, error) = result
        var okReceived = false
        var diagnostics = ""
        if (error == null) {
            val jsonStr = data!!.toString(Charsets.UTF_8)
            // Only the status is read through a generic map, so the typed model is parsed only for
            // successful responses. Malformed JSON, or a missing or non-string "Diagnostics", is a
            // failure.
            val diagnosticsHash = try { Gson().fromJson<Map<String, Any>>(jsonStr, HcpcsDiagnosticsMapToken().type) } catch (e: JsonSyntaxException) { null }
            diagnostics = diagnosticsHash?.get("Diagnostics") as? String ?: ""
            // The match is exact and case-sensitive, so "ok" or an empty status counts as failure.
            okReceived = "OK" == diagnostics
            if (okReceived) {
                val responseObject = Gson().fromJson(jsonStr, GetDMEAMEScenarioListByHCPCSandCategoryResponse::class.java)
                // The list is rebuilt rather than appended to, with a hint entry at index 0. A
                // reply with three scenarios gives an array of four, with the real ones at indices
                // 1 to 3.
                fragment._viewModel._scenarios = arrayOf(Scenario(scenarioName = fragment.getString(R.string.hint_select_a_scenario)))
                fragment._viewModel._scenarios += responseObject.scenarios.toTypedArray()
                fragment.refreshScenariosSpinner()
                fragment.refreshSubmitButton()
                if (additionalParams == null) {
                    // Only replies to requests without additional parameters are cached, keyed by
                    // api and the current jurisdiction.
                    SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, jsonStr)
                }
            }
        } else {
            Log.d("CGS", error.toString())
        }

        if (!okReceived) {
            // When onFailure exists, its call yields Unit, which is non-null, so the run block is
            // skipped. diagnostics is empty for transport errors or unreadable JSON, and otherwise
            // holds the server's non-OK status.
            onFailure?.invoke(diagnostics) ?: run {
                swipeRefreshLayout?.isRefreshing = false
                DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
            }
        }
    }
}
