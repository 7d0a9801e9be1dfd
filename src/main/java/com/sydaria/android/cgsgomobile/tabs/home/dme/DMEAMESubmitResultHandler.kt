/*
 * Handles the reply to a modifier lookup as a Fuel response callback. The class is itself a
 * function of (Request, Response, Result), and the request invokes it. It unlocks the screen and
 * checks the Diagnostics field of the JSON body. On "OK" it passes the parsed response to the
 * results screen and may cache the body. Any other outcome is reported through onFailure or, if
 * there is none, a no-connection dialog.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetDMEAMEHCPCSModifierDataListResponse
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

class DMEAMESubmitResultHandler(
    private val activity: Activity,
    private val additionalParams: Map<*, *>?,
    private val api: RESTClient.API,
    private val onFailure: ((dispositionMessage:String) -> Unit)?,
    private val swipeRefreshLayout: SwipeRefreshLayout?,
    private val fragment: DMEAMEFragment
): (Request, Response, Result<ByteArray, FuelError>) -> Unit {

    /**
     * Input is re-enabled and the progress bar hidden before the isAdded check. This way the
     * activity is not left locked when the fragment has already gone.
     */
    override fun invoke(req: Request, res: Response, result: Result<ByteArray, FuelError>) {
        activity.enableUserInteraction()
        activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
        // The screen was left while the request ran: there is nothing to show the reply on.
        if (!fragment.isAdded) return
        var dispositionMessage = ""
        var success = false
        val (bytes, error) = result
        if (error == null) {
            // When error is null, Fuel's Result holds the bytes, and Kotlin's String(ByteArray)
            // decodes them as UTF-8.
            val jsonString = String(bytes!!)

            // A body that is not valid JSON yields null here instead of throwing, so it takes the
            // failure path.
            val diagnosticsMap:Map<String, Any>? = try { Gson().fromJson(jsonString, SubmitDiagnosticsMapToken().type) } catch (e: JsonSyntaxException) { null }
            // Only a Diagnostics value of exactly "OK" counts as success. Any other text ("" for a
            // body that is not JSON) is passed to onFailure as the disposition message.
            dispositionMessage = diagnosticsMap?.get("Diagnostics") as? String ?: ""
            val disposition = "OK" == dispositionMessage

            if(disposition) {
                success = true
                /*
                 * Show the parsed modifier data on the results screen.
                 */
                val responseObject = Gson().fromJson(jsonString, GetDMEAMEHCPCSModifierDataListResponse::class.java)
                // The whole body is parsed again as the response type and stored under "result",
                // which is the key DMEAMEResultsFragment reads with getSerializable.
                val args:Bundle = bundleOf("result" to responseObject)

                fragment.findNavController().navigate(R.id.action_navigate_to_dme_ame_results, args)
                // Only requests without additionalParams are cached, keyed by api and the selected
                // jurisdiction.
                if (additionalParams == null) {
                    // Cache the response
                    SimpleRESTCache.cacheResponseForAPI(
                        api,
                        RESTClient.selectedJurisdiction,
                        jsonString
                    )
                }
            }
        } else {
            // A transport or HTTP error leaves dispositionMessage as "" and success as false, so
            // the failure branch below runs.
            Log.d("CGS", error.toString())
        }

        if(!success) {
            // invoke returns Unit, which is never null. The run block therefore executes only when
            // no onFailure callback was given, and it stops the refresh spinner and shows the
            // no-connection alert.
            onFailure?.invoke(dispositionMessage) ?: run {
                swipeRefreshLayout?.isRefreshing = false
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
