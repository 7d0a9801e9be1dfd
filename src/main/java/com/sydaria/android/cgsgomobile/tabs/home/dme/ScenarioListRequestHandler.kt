/*
 * Turns the reply to a scenario-list request into the scenario spinner of a DMEAMEFragment and
 * then updates its submit button. Interaction is restored first, and late replies for a detached
 * fragment are dropped. The handler reads the Diagnostics value from a generic parse of the body.
 * On "OK" it reparses the body into the typed response, puts a hint entry ahead of the scenarios,
 * refreshes the spinner and the button, and caches the JSON when no extra parameters were sent.
 * Any other value is passed to onFailure, or a no-connection alert is shown when onFailure is
 * null.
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

/**
 * Handles the result of a [Request] that returns a [GetDMEAMEScenarioListByHCPCSandCategoryResponse]
 * for the [DMEAMEFragment] object.
 */
class ScenarioListRequestHandler(private val activity: Activity,
                                 private val additionalParams: Map<String, Any>?,
                                 private val api: RESTClient.API,
                                 private val onFailure: ((error: Any) -> Unit)?,
                                 private val swipeRefreshLayout: SwipeRefreshLayout?,
                                 private val fragment: DMEAMEFragment): (Request, Response, Result<ByteArray, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        // Done ahead of the isAdded return so the UI is unlocked on every path.
        activity.enableUserInteraction()
        activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
        // The screen was left while the request ran: there is nothing to show the reply on.
        if (!fragment.isAdded) return
        val (value, error) = result
        var jsonString = ""
        // A failed request is treated like a response without an "OK" diagnostics value.
        val diagnostics = if (error == null) {
            // The body is held as text for the typed parse and the cache in the "OK" branch.
            jsonString = String(value!!)
            val diagnosticsMap: Map<String, Any>? = try { Gson().fromJson(jsonString,
                ScenarioListDiagnosticsTypeToken().type) } catch (e: JsonSyntaxException) { null }
            // A body that is not JSON, or a missing or non-string Diagnostics entry, reaches
            // onFailure as "".
            diagnosticsMap?.get("Diagnostics") as? String ?: ""
        } else {
            // The error is logged only and then handled like an unreadable reply.
            Log.d("CGS", error.toString())
            ""
        }

        // The comparison is exact, so any other Diagnostics text, or "", leads to the failure
        // path.
        when (diagnostics) {
            "OK" -> {
                val response = Gson().fromJson(jsonString,
                    GetDMEAMEScenarioListByHCPCSandCategoryResponse::class.java)
                // Position 0 is always the hint, so a reply with 2 scenarios gives an array of 3.
                fragment._viewModel._scenarios = arrayOf(Scenario(scenarioName = fragment.getString(R.string.hint_select_a_scenario)))
                fragment._viewModel._scenarios += response.scenarios.toTypedArray()
                fragment.refreshScenariosSpinner()
                // This comes after the scenarios array is replaced, so the button state is worked
                // out from the new list.
                fragment.refreshSubmitButton()

                // Cache the response.
                if (additionalParams == null) {
                    // Only the plain request is cached, under the API and the currently selected
                    // jurisdiction.
                    SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, jsonString)
                }
            }
            else -> onFailure?.invoke(diagnostics)
                ?: run {
                    // This block is reached only when onFailure is null; a non-null callback
                    // returns Unit, which stops the elvis operator.
                    swipeRefreshLayout?.isRefreshing = false
                    DialogUtil.displayAlertDialog(activity, R.string.app_name,
                        R.string.dialog_message_no_connection, android.R.string.ok)
                }
        }
    }
}
