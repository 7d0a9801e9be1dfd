/*
 * Handles the reply to the request for initial DME/AME search options. It restores interaction and
 * hides the progress bar, then stops if the fragment is no longer added. Otherwise it checks the
 * JSON "Diagnostics" status. On "OK" it parses categories and HCPCS codes into the view model,
 * resets the fragment, sets the initialized flag, stops the fragment's refresh indicator and may
 * cache the JSON. Failures go to onFailure, or, without one, to a no-connection dialog.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetDMEAMEInitialSearchOptionsResponse
import com.sydaria.android.cgsgomobile.api.RESTClient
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

class RefreshNetworkCallback(private val activity: Activity,
                             private val additionalParams: Map<*, *>?,
                             private val api: RESTClient.API,
                             private val onFailure: ((String) -> Unit)?,
                             private val swipeRefreshLayout: SwipeRefreshLayout?,
                             private val fragment: DMEAMEFragment
):
    Function3<Request, Response, Result<ByteArray, FuelError>, Unit> {
    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        activity.enableUserInteraction()
        // This cleanup runs before the isAdded check, so the screen is unlocked whether or not the
        // reply is used.
        val progressBar = activity.findViewById<ProgressBar>(R.id.progress_bar)
        progressBar?.visibility = View.GONE
        // The screen was left while the request ran: there is nothing to show the reply on.
        if (!fragment.isAdded) return

        val (data, error) = result
        var okReceived = false
        var diagnostics = ""
        if (error == null) {
            // A null error means the Result holds a value, so data is non-null here; the bytes are
            // read as UTF-8.
            val jsonStr = data!!.toString(Charsets.UTF_8)
            // The status is checked through a generic map before typed parsing. Malformed JSON, or
            // a missing or non-string "Diagnostics", is a failure.
            val diagnosticsHash = try { Gson().fromJson<Map<String, Any>>(jsonStr, RefreshNetworkDiagnosticsMapToken().type) } catch (e: JsonSyntaxException) { null }
            diagnostics = diagnosticsHash?.get("Diagnostics") as? String ?: ""
            // The match is exact and case-sensitive; any other status, or an empty one, takes the
            // failure path.
            okReceived = "OK" == diagnostics
            if (okReceived) {
                val responseObject = Gson().fromJson(jsonStr, GetDMEAMEInitialSearchOptionsResponse::class.java)
                fragment._viewModel._initialCategories += responseObject.categories.toTypedArray()
                fragment._viewModel._initialHcpcsCodes += responseObject.HCPCSs.toTypedArray()
                // reset runs only after both arrays are filled. _isInitialized then depends on
                // this reply alone, so an OK reply with zero categories leaves it false.
                fragment.reset()
                fragment._viewModel._isInitialized = responseObject.categories.isNotEmpty()
                // On success the fragment's own layout is stopped; the constructor's
                // swipeRefreshLayout is used only on the failure path.
                fragment._swipeRefreshLayout.isRefreshing = false
                if (additionalParams == null) {
                    // Replies to requests that carried additional parameters are not cached, so
                    // the entry for an api and jurisdiction comes only from a parameterless
                    // request.
                    SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, jsonStr)
                }
            }
        } else {
            Log.d("CGS", error.toString())
        }

        if (!okReceived) {
            // A non-null onFailure yields Unit and skips the run block. It receives an empty
            // string for transport errors or unreadable JSON, and otherwise the server's non-OK
            // status.
            onFailure?.invoke(diagnostics) ?: run {
                swipeRefreshLayout?.isRefreshing = false
                DialogUtil.displayAlertDialog(activity, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
            }
        }
    }
}
