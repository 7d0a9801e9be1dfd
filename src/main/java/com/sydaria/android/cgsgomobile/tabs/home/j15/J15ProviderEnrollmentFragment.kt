/*
 * Looks up the status of a provider enrollment application. The user picks a search type with
 * radio buttons, types a value, and may pick a receipt date range in date picker dialogs. The
 * chosen dates are kept as MM/dd/yyyy text in fields that the pickers write and submit reads. On
 * submit, the inputs and the selected jurisdiction are posted as JSON with Fuel. A reply whose
 * Diagnostics is "OK" is parsed and passed to the results screen through navigation; any other
 * reply, or a network error, shows an alert dialog.
 */
package com.sydaria.android.cgsgomobile.tabs.home.j15

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.GetJ15ProviderEnrollmentApplicationStatusResponse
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
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class J15ProviderEnrollmentFragment : BaseFragment() {

    private var receiptDateBegin: Date? = null
    private var receiptDateEnd: Date? = null

    /**
     * These go into the request as they are, so a range the user never touched is sent as two
     * empty strings.
     */
    private var receiptDateBeginText = ""
    private var receiptDateEndText = ""

    /**
     * Set in onViewCreated and read by searchBy(), so submit can only run once the view exists.
     */
    private lateinit var _searchBy: RadioGroup

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_j15_provider_enrollment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.text).text =
            StringUtil.stringForJurisdiction(RESTClient.selectedJurisdiction)

        _searchBy = view.findViewById(R.id.search_by)

        // Each picker opens on today's date. Calendar months are zero-based, and the picker's
        // zero-based month goes straight back into GregorianCalendar.
        view.findViewById<EditText>(R.id.edit2).setOnClickListener {
            val cal = Calendar.getInstance()
            val y = cal.get(Calendar.YEAR)
            val mm = cal.get(Calendar.MONTH)
            val d = cal.get(Calendar.DAY_OF_MONTH)
            DatePickerDialog(requireActivity(), { _, year, month, dayOfMonth ->
                val sdf = SimpleDateFormat("MM/dd/yyyy")
                // For example, the picker reports the fourth month, day 5 as month 3, and that is
                // formatted as 04/05 followed by the year.
                receiptDateBegin = GregorianCalendar(year, month, dayOfMonth).time
                receiptDateBeginText = sdf.format(receiptDateBegin!!)
                view.findViewById<EditText>(R.id.edit2).setText(receiptDateBeginText)
            }, y, mm, d).show()
        }

        view.findViewById<EditText>(R.id.edit3).setOnClickListener {
            val cal = Calendar.getInstance()
            val y = cal.get(Calendar.YEAR)
            val mm = cal.get(Calendar.MONTH)
            val d = cal.get(Calendar.DAY_OF_MONTH)
            DatePickerDialog(requireActivity(), { _, year, month, dayOfMonth ->
                val sdf = SimpleDateFormat("MM/dd/yyyy")
                receiptDateEnd = GregorianCalendar(year, month, dayOfMonth).time
                receiptDateEndText = sdf.format(receiptDateEnd!!)
                view.findViewById<EditText>(R.id.edit3).setText(receiptDateEndText)
            }, y, mm, d).show()
        }

        view.findViewById<ExpandableLayout>(R.id.expand_layout).setOnExpandListener(object :
            ExpandableLayout.OnExpandListener {
            override fun onExpand(expanded: Boolean) {
                view.findViewById<TextView>(R.id.tap_text).setCompoundDrawablesWithIntrinsicBounds(
                    if (expanded) R.drawable.ic_minus else R.drawable.ic_plus, 0, 0, 0
                )
            }
        })

        view.findViewById<Button>(R.id.btn_submit).setOnClickListener {
            submit()
        }
    }

    /**
     * Builds and posts the status request. It returns silently when no search type is checked or
     * the trimmed value is blank.
     */
    private fun submit() {
        val searchBy = searchBy()
        val searchValueET = view!!.findViewById<EditText>(R.id.edit1)
        val searchValue = searchValueET.text.toString().trim()
        if (searchBy.isEmpty() || searchValue.isEmpty()) {
            return
        }

        // The keyboard is hidden before any dialog or navigation, so it does not stay over the
        // next screen.
        hideKeyboardFrom(requireActivity(), searchValueET)

        val activity = requireActivity()
        val api = RESTClient.API.GetJ15ProviderEnrollmentApplicationStatus
        val params: Map<String, String>? = mapOf(
            "searchBy" to searchBy,
            "searchValue" to searchValue,
            "receiptDateBegin" to receiptDateBeginText,
            "receiptDateEnd" to receiptDateEndText
        )

        // Shows the server's Diagnostics text when there is one, and otherwise the no-connection
        // message.
        val onFailure: ((message: String) -> Unit)? = { message: String ->
            DialogUtil.displayAlertDialog(
                requireActivity(),
                getString(R.string.app_name), if (message.isNotEmpty()) message else getString(R.string.dialog_message_no_connection),
                android.R.string.ok
            )
        }

        if (params == null) {
            val response = SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)
            if (response.isNotEmpty()) {
                val bundle = bundleOf(
                    "providerEnrollmentApplicationStatusResponse" to Gson().fromJson(
                        response,
                        GetJ15ProviderEnrollmentApplicationStatusResponse::class.java
                    )
                )
                findNavController().navigate(R.id.action_navigate_to_provider_enrollment_results, bundle)
                return
            }
        }

        // With no connection, the request is never sent and the user only sees an alert.
        if (!NetworkUtil.isNetworkConnected(activity)) {
            DialogUtil.displayAlertDialog(
                activity,
                R.string.app_name,
                R.string.dialog_message_no_connection,
                android.R.string.ok
            )
            return
        }

        // Blocks input and shows the activity's progress bar; the reply callback undoes both.
        activity.disableUserInteraction()
        activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

        // The body holds Jurisdiction plus the four form fields, such as searchBy "NPI",
        // searchValue, and the two date strings, which may be empty.
        val map = mutableMapOf<String, String>()
        map["Jurisdiction"] = RESTClient.selectedJurisdiction.rawValue
        if (params != null) {
            map.putAll(params)
        }

        // baseURL is a format pattern, and the API's raw value is put into it to form the
        // endpoint.
        val url = String.format(RESTClient.baseURL, api.rawValue)
        Fuel.post(url)
            .jsonBody(Gson().toJson(map))
            .response { _, _, result ->
                activity.enableUserInteraction()
                activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
                // The screen was left while the request ran: there is nothing to show the reply on.
                if (!isAdded) return@response

                val (responseBytes, error) = result
                var success = false
                var message = ""

                if (error == null) {
                    // The whole body is decoded first as a loose map, only to read Diagnostics.
                    val json = String(responseBytes!!)
                    val response: Map<String, Any>? = try { Gson().fromJson(json, object:TypeToken<Map<String, Any>>() {}.type) } catch (e: JsonSyntaxException) { null }
                    // A body that is not JSON, or a missing or non-string Diagnostics, leaves the
                    // message empty.
                    message = response?.get("Diagnostics") as? String ?: ""
                    // Success needs Diagnostics to equal "OK" exactly. Any other text becomes the
                    // failure message shown to the user.
                    success = "OK" == message

                    if (success) {
                        // The same JSON is parsed a second time into the typed response that the
                        // results screen receives.
                        val bundle =
                        bundleOf("providerEnrollmentApplicationStatusResponse" to Gson().fromJson(json, GetJ15ProviderEnrollmentApplicationStatusResponse::class.java))
                        findNavController().navigate(R.id.action_navigate_to_provider_enrollment_results, bundle)
                        if (params == null) {
                            SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, json)
                        }
                    }

                } else {
                    // Request errors are only logged. The message stays empty, so the failure
                    // dialog falls back to the no-connection text.
                    Log.d("CGS", error.toString())
                }

                // Reached on a request error, on a body that is not JSON, or on any Diagnostics
                // other than "OK".
                if (!success) {
                    if (onFailure != null) {
                        onFailure(message)
                    } else {
                        val layout: SwipeRefreshLayout? = null
                        layout?.isRefreshing = false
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

    /**
     * Maps the checked radio button to the server's search type. With none checked it returns an
     * empty string, which makes submit do nothing.
     */
    private fun searchBy(): String {
        return when (_searchBy.checkedRadioButtonId) {
            R.id.npi -> "NPI"
            R.id.ptan -> "PTAN"
            R.id.reference_number -> "ID"
            R.id.web_tracking_id -> "WebTrackingID"
            else -> ""
        }
    }

    /**
     * Uses the edit field's window token to ask the input method manager to close the soft
     * keyboard.
     */
    private fun hideKeyboardFrom(context: Context, view: View) {
        val imm: InputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * A fixed screen name returned to BaseFragment for this lookup screen.
     */
    override fun firebaseScreenName(): String {
        return "Provider Enrollment Application Status"
    }
}
