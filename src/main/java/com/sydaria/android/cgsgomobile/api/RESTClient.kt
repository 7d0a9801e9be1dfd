package com.sydaria.android.cgsgomobile.api

import android.app.Activity
import android.util.Log
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.extensions.disableUserInteraction
import com.sydaria.android.cgsgomobile.extensions.enableUserInteraction
import com.sydaria.android.cgsgomobile.util.DialogUtil
import com.sydaria.android.cgsgomobile.util.NetworkUtil
import com.sydaria.android.cgsgomobile.util.SimpleRESTCache
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

/**
 * Shared singleton, so selectedJurisdiction applies to every request, and cached responses are
 * stored per API and jurisdiction pair.
 */
object RESTClient {

    // Currently selected jurisdiction, held in memory only
    var selectedJurisdiction = Jurisdiction.J15_PART_A

    // Base of every request URL, here and in the screens that build their own; %s takes API.rawValue
    var baseURL = "https://api.service.example/app/%s"

    /**
     * @param onSuccess - Returning true will save the data in SimpleRESTCache. Return false to ignore caching.
     * @param swipeRefreshLayout - Will be dismissed if network failure occurs
     */
    inline fun <reified T : Any> executeRequest(a: Activity, api: API, noinline onSuccess: (T) -> Boolean, additionalParams: Map<String, String>? = null, noinline onFailure: ((String) -> Unit)? = null, ignoreCache: Boolean = false, swipeRefreshLayout: SwipeRefreshLayout? = null) {
        // The cache key is only API plus jurisdiction, so a parameterised request is never read
        // from the cache and never saved to it.
        val requiresParamsToUniquelyIdentifyRequest = additionalParams != null

        if (!requiresParamsToUniquelyIdentifyRequest && !ignoreCache) {
            // check cache first
            val cachedResponse = SimpleRESTCache.getCachedResponseForAPI(api, selectedJurisdiction)
            // An empty string means there is no cache entry. A hit skips the network check, the
            // spinner and the request, and ignores what onSuccess returns.
            if (cachedResponse.isNotEmpty()) {
                onSuccess(Gson().fromJson(cachedResponse, T::class.java))
                return
            }
        }

        // This check comes after the cache lookup, so cached data is still served offline.
        if (NetworkUtil.isNetworkConnected(a) == false) {
            swipeRefreshLayout?.isRefreshing = false
            DialogUtil.displayAlertDialog(a, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
            return
        }

        // Input stays disabled until the response callback turns it back on. That happens before
        // any parsing, so it is restored on failure paths too.
        a.disableUserInteraction()
        a.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = ProgressBar.VISIBLE

        // Use the selected jurisdiction and additionalParams to formulate a POST request
        // Convert additionalParams into valid JSON format to be appended to request body

        // Requires selected Jurisdiction
        val jurisdictionDictionary = mutableMapOf("Jurisdiction" to selectedJurisdiction.rawValue)

        // putAll runs after the jurisdiction entry, so a "Jurisdiction" key in additionalParams
        // overrides it. For example, part_a plus {"Id":"5"} gives
        // {"Jurisdiction":"part_a","Id":"5"}.
        if (additionalParams != null) {
            jurisdictionDictionary.putAll(additionalParams)
        }

        Fuel.post(String.format(baseURL, api.rawValue)).jsonBody(Gson().toJson(jurisdictionDictionary)).response { _, _, result ->

            a.enableUserInteraction()
            a.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = ProgressBar.GONE

            val (bytes, error) = result

            var processingFailed = false
            var diagnosticsMessage = ""

            if (error === null) {

                // With no error the result carries bytes, so the !! relies on Fuel setting exactly
                // one of the two.
                val responseString = String(bytes!!, charset = Charsets.UTF_8)
                // A body that is not a JSON object, or holds no string "Diagnostics" entry, is a failure.
                val responseDictionary = try { Gson().fromJson<Map<String, Any>>(responseString, object : TypeToken<Map<String, Any>>() {}.type) } catch (e: JsonSyntaxException) { null }
                diagnosticsMessage = responseDictionary?.get("Diagnostics") as? String ?: ""

                // Exact, case-sensitive match; any other text is treated as a failure even on HTTP
                // success.
                processingFailed = "OK" != diagnosticsMessage

                if (!processingFailed) {
                    // Use Gson to convert response string into a data model

                    val responseObject = Gson().fromJson(responseString, T::class.java)
                    val saveResponse = onSuccess(responseObject)

                    // Caching needs both onSuccess returning true and no extra params.
                    if (saveResponse && additionalParams == null) {
                        // do not save response using SimpleRESTCache if we've included a param
                        SimpleRESTCache.cacheResponseForAPI(api, selectedJurisdiction, responseString)
                    }
                }

            } else {
                // Error
                Log.d("CGS", error.toString())
                // On a transport error diagnosticsMessage stays "", so onFailure receives an empty
                // string.
                processingFailed = true
            }

            if (processingFailed) {
                // error handling
                if (onFailure !== null) {
                    // With a custom handler, swipeRefreshLayout is left alone and no dialog is
                    // shown.
                    onFailure(diagnosticsMessage)
                } else {
                    swipeRefreshLayout?.isRefreshing = false
                    DialogUtil.displayAlertDialog(a, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
                }
            }
        }
    }

    // A list of REST API endpoints
    enum class API(val rawValue: String) {
        /**
         * rawValue becomes the last path segment of the request URL.
         */
        GetAnnouncements("GetAnnouncements"),
        GetCalendarOfEvents("GetCalendarOfEvents"),
        GetContactInfo("GetContactInfo"),
        GetDisasterResources("GetDisasterResources"),
        GetDMEAMECategoryListByHCPCSId("GetDMEAMECategoryListByHCPCSId"),
        GetDMEAMEHCPCSListByCategoryId("GetDMEAMEHCPCSListByCategoryId"),
        GetDMEAMEHCPCSModifierDataList("GetDMEAMEHCPCSModifierDataList"),
        GetDMEAMEInitialSearchOptions("GetDMEAMEInitialSearchOptions"),
        GetDMEAMEScenarioListByHCPCSandCategory("GetDMEAMEScenarioListByHCPCSandCategory"),
        GetDMEAMESubScenarioListById("GetDMEAMESubScenarioListById"),
        GetDMEClaimDenialResolution("GetDMEClaimDenialResolution"),
        GetDMEClaimInformation("GetDMEClaimInformation"),
        GetDMEDrugFeesCSVLinks("GetDMEDrugFeesCSVLinks"),
        GetDMEDrugFeesCSVParsed("GetDMEDrugFeesCSVParsed"),
        GetDMEHCPCSDescription("GetDMEHCPCSDescription"),
        GetDMEKEKYModifiersCombo("GetDMEKEKYModifiersCombo"),
        GetDMEKEKYModifiersTimePeriods("GetDMEKEKYModifiersTimePeriods"),
        GetDMELCDTable("GetDMELCDTable"),
        GetDMEPhysicianLetters("GetDMEPhysicianLetters"),
        GetDMEPOSFeeSchedule("GetDMEPOSFeeSchedule"),
        GetDMEPOSFeeSchedulesSearchOptions("GetDMEPOSFeeSchedulesSearchOptions"),
        GetJ15FeeSchedule("GetJ15FeeSchedule"),
        GetJ15FeeSchedulesSearchOptions("GetJ15FeeSchedulesSearchOptions"),
        GetJ15LCDTable("GetJ15LCDTable"),
        GetJ15NCCIPTPTable("GetJ15NCCIPTPTable"),
        GetJ15ProviderEnrollmentApplicationStatus("GetJ15ProviderEnrollmentApplicationStatus"),
        GetJ15ReasonCodeSearchResult("GetJ15ReasonCodeSearchResult")
    }

    // A list of REST Jurisdiction values
    enum class Jurisdiction(val rawValue: String) {
        /**
         * rawValue is sent as the "Jurisdiction" body value.
         */
        J15_PART_A("part_a"),
        J15_PART_B("part_b"),
        J15_HHH("hhh"),
        JB_DME("b"),
        JC_DME("c")
    }
}
