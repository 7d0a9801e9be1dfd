/*
 * Handles the reply to a sub-scenario request for a chosen scenario. It restores interaction and
 * hides the progress bar, then ignores the reply if the fragment has been removed. Otherwise it
 * checks the JSON "Diagnostics" status. On "OK" it rebuilds the view model's sub-scenario list,
 * refreshes the sub-scenario spinner and submit button, and may cache the JSON. Failures go to
 * onFailure, or, without one, to a no-connection dialog.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetDMEAMESubScenarioListByIdResponse
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.api.SubScenario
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

class ScenarioSpinnerCallback(private val activity: Activity,
                              private val additionalParams: Map<*, *>?,
                              private val api: RESTClient.API,
                              private val onFailure: ((String) -> Unit)?,
                              private val swipeRefreshLayout: SwipeRefreshLayout?,
                              private val fragment: DMEAMEFragment):
    Function3<Request, Response, Result<ByteArray, FuelError>, Unit> {
    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        activity.enableUserInteraction()
        val progressBar = activity.findViewById<ProgressBar>(R.id.progress_bar)
        // These steps come before the isAdded check, so the activity is unlocked even when the
        // reply is discarded.
        progressBar?.visibility = View.GONE
        // The screen was left while the request ran: there is nothing to show the reply on.
        if (!fragment.isAdded) return

        val (data, error) = result
        var okReceived = false
        var diagnostics = ""
        if (error == null) {
            // A null error means a successful Result, so data is non-null; it is decoded as UTF-8.
            val jsonStr = data!!.toString(Charsets.UTF_8)
            // The status is read from a generic map first. Malformed JSON, or a missing or
            // non-string "Diagnostics", is a failure.
            val diagnosticsHash = try { Gson().fromJson<Map<String, Any>>(jsonStr, ScenarioDiagnosticsMapToken().type) } catch (e: JsonSyntaxException) { null }
            diagnostics = diagnosticsHash?.get("Diagnostics") as? String ?: ""
            // The status must equal "OK" exactly; malformed JSON gives an empty diagnostics string
            // and a failure.
            okReceived = "OK" == diagnostics
            if (okReceived) {
                val responseObject = Gson().fromJson(jsonStr, GetDMEAMESubScenarioListByIdResponse::class.java)
                // The list is replaced each time with a hint entry first. Two returned
                // sub-scenarios give an array of three, with real entries at indices 1 and 2.
                fragment._viewModel._subScenarios = arrayOf(SubScenario(subScenarioName = fragment.getString(R.string.hint_select_a_subscenario)))
                fragment._viewModel._subScenarios += responseObject.subScenarios.toTypedArray()
                fragment.refreshSubScenariosSpinner()
                fragment.refreshSubmitButton()
                if (additionalParams == null) {
                    // The cache is written only for requests without additional parameters, keyed
                    // by api and current jurisdiction.
                    SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, jsonStr)
                }
            }
        } else {
            Log.d("CGS", error.toString())
        }
        if (!okReceived) {
            // With onFailure present, its Unit result is non-null and the dialog is skipped.
            // Without it, the given refresh indicator is stopped and a no-connection alert is
            // shown.
            onFailure?.invoke(diagnostics) ?: run {
                swipeRefreshLayout?.isRefreshing = false
                DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
            }
        }
    }
}
