/*
 * Builds the NCCI lookup screen and sends its procedure-code search to the server. onViewCreated
 * shows the selected jurisdiction and swaps the plus/minus icon as the expandable section opens
 * and closes. It also styles a note whose tap opens a web page, and wires the submit button.
 * submit trims the entered code, hides the keyboard and checks the network. It then posts the code
 * with the jurisdiction as JSON, blocking input and showing a progress bar while the request runs.
 * A reply whose Diagnostics field equals "OK" is parsed into GetJ15NCCIPTPTableResponse and passed
 * to the results screen, and anything else ends in an alert.
 */
package com.sydaria.android.cgsgomobile.tabs.home.j15

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan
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
import com.sydaria.android.cgsgomobile.api.GetJ15NCCIPTPTableResponse
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.extensions.disableUserInteraction
import com.sydaria.android.cgsgomobile.extensions.enableUserInteraction
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.util.DialogUtil
import com.sydaria.android.cgsgomobile.util.Fonts
import com.sydaria.android.cgsgomobile.util.NetworkUtil
import com.sydaria.android.cgsgomobile.util.SimpleRESTCache
import com.sydaria.android.cgsgomobile.util.StringUtil
import com.sydaria.android.cgsgomobile.view.CustomTypefaceSpan
import com.sydaria.android.cgsgomobile.view.ExpandableLayout
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlin.text.Charsets

class J15NCCIFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_j15_ncci, container, false)
    }

    override fun firebaseScreenName(): String {
        return "NCCI PTP Lookup"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.text).text =
            StringUtil.stringForJurisdiction(RESTClient.selectedJurisdiction)

        view.findViewById<ExpandableLayout>(R.id.expand_layout).setOnExpandListener(
            object : ExpandableLayout.OnExpandListener {
                override fun onExpand(expanded: Boolean) {
                    view.findViewById<TextView>(R.id.tap_text).setCompoundDrawablesWithIntrinsicBounds(
                        if (expanded) R.drawable.ic_minus else R.drawable.ic_plus,
                        0, 0, 0
                    )
                }
            }
        )

        val note = getString(R.string.ncci_note)
        val spannableString = SpannableStringBuilder(note)
        // The font span covers the whole note, from 0 to its length, inclusive at both ends.
        spannableString.setSpan(
            CustomTypefaceSpan(Fonts.bryantProRegular),
            0,
            note.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        val underlineSpan = UnderlineSpan()
        // The underline runs from length minus 12 up to, but not including, the last character.
        // For a 100-character note that is indices 88 to 98, which is 11 characters. The note must
        // be at least 12 characters long for the start index to be valid.
        spannableString.setSpan(
            underlineSpan,
            note.length - 12,
            note.length - 1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        view.findViewById<TextView>(R.id.text1).text = spannableString
        view.findViewById<TextView>(R.id.text1).setOnClickListener {
            val uri = Uri.parse("https://www.cms.gov/Medicare/Coding/NationalCorrectCodInitEd/index.html")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

        view.findViewById<View>(R.id.submit_button)
            .setOnClickListener {
                submit()
            }
    }

    private fun submit() {
        // view is non-null only while the fragment's view exists, so submit relies on being called
        // from the button during that time.
        val view = view!!
        val procCodeEditText = view.findViewById<EditText>(R.id.edit1)
        val procCode = procCodeEditText.text.toString().trim()
        // An empty or blank code does nothing: no request is sent and no message is shown.
        if (procCode.isEmpty()) return

        hideKeyboardFrom(requireActivity(), procCodeEditText)

        val activity = requireActivity()
        val api = RESTClient.API.GetJ15NCCIPTPTable
        val params = mapOf("txtProcCode" to procCode)

        // Check cache
        params ?: run {
            val cachedJSONString =
                SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)
            if (cachedJSONString.isNotEmpty()) {
                val navArgs = bundleOf(
                    "GetJ15NCCIPTPTableResponse" to Gson().fromJson(
                        cachedJSONString,
                        GetJ15NCCIPTPTableResponse::class.java
                    )
                )
                findNavController().navigate(R.id.navigate_to_ncci_results, navArgs)
                return
            }
        }

        val connected: Boolean = NetworkUtil.isNetworkConnected(activity)
        if (!connected) {
            DialogUtil.displayAlertDialog(
                activity,
                R.string.app_name,
                R.string.dialog_message_no_connection,
                android.R.string.ok
            )
        } else {
            // Input stays blocked until the response handler re-enables it. The handler does this
            // first in every outcome, including when the fragment is no longer added.
            activity.disableUserInteraction()

            activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

            // For a code of 99213, the body holds Jurisdiction set to the selected jurisdiction's
            // rawValue and txtProcCode set to "99213". Entries from params are added after
            // Jurisdiction, so a params entry with the same key would replace it.
            var finalParams: MutableMap<String, String> = mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
            params?.let {
                finalParams.putAll(it)
            }

            // This request has no failure callback and no refresh layout
            val callback: ((String) -> Unit)? = null
            val swipeRefreshLayout: SwipeRefreshLayout? = null

            // baseURL is used as a format string, and the API's rawValue is inserted into it.
            val url = String.format(RESTClient.baseURL, api.rawValue)
            Fuel.post(url).jsonBody(Gson().toJson(finalParams))
                .response { _, _, result ->
                    activity.enableUserInteraction()
                    activity.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
                    // The screen was left while the request ran: there is nothing to show the reply on.
                    if (!isAdded) return@response

                    // The result splits into the body bytes and an error, and bytes is read only
                    // when error is null.
                    val (bytes, error) = result
                    var success = false
                    var diagnostics = ""
                    if (error == null) {
                        val jsonString = String(bytes!!, Charsets.UTF_8)
                        // The reply is first read as a generic map only to pull out Diagnostics. A
                        // missing or non-string value yields "".
                        val type: Type = object : TypeToken<Map<String, Any>>() {}.type
                        val map: Map<String, Any>? = try { Gson().fromJson(jsonString, type) } catch (e: JsonSyntaxException) { null }
                        diagnostics = map?.get("Diagnostics") as? String ?: ""
                        // Only the exact string "OK" counts as success; any other value, or a body
                        // that is not JSON, leaves success false and ends in the alert below.
                        if ("OK" == diagnostics) {
                            success = true
                            val navArgs = bundleOf(
                                "GetJ15NCCIPTPTableResponse" to Gson().fromJson(
                                    jsonString,
                                    GetJ15NCCIPTPTableResponse::class.java
                                )
                            )
                            // The body is parsed a second time, into the typed response, and only
                            // after the OK check passes.
                            findNavController().navigate(R.id.navigate_to_ncci_results, navArgs)

                            // Cache response
                            params ?: run {
                                SimpleRESTCache.cacheResponseForAPI(
                                    api,
                                    RESTClient.selectedJurisdiction,
                                    jsonString
                                )
                            }
                        }
                    } else {
                        // A transport failure is only logged here, and the user sees the alert
                        // below.
                        Log.d("CGS", error.toString())
                    }

                    // A non-OK reply and a transport failure both reach this point. Because
                    // callback is null, both show the no-connection alert.
                    if (!success) {
                        if (callback != null) {
                            callback.invoke(diagnostics)
                        } else {
                            swipeRefreshLayout?.setRefreshing(false)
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

    private fun hideKeyboardFrom(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the soft keyboard for the window of the given view. A flags value of 0 adds no
        // extra conditions.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
