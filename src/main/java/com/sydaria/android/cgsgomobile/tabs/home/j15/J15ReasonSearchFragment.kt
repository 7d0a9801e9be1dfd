/*
 * Lets the user look up reason codes by code or by keyword, then opens the matching result. Each
 * edit and each radio change goes through refresh(), which enables the search button and records
 * the search mode. The button calls search(). It checks connectivity, blocks input and shows the
 * activity's progress bar, then posts the jurisdiction, the mode and the trimmed term as JSON. A
 * reply counts as a success only when its Diagnostics field is "OK": one match opens the code
 * viewer, several open the result list, and none shows an alert. Any other outcome shows the
 * diagnostics text, or a no-connection message when that text is empty.
 */
package com.sydaria.android.cgsgomobile.tabs.home.j15

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import com.sydaria.android.cgsgomobile.api.GetJ15ReasonCodeSearchResultResponse
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.extensions.disableUserInteraction
import com.sydaria.android.cgsgomobile.extensions.enableUserInteraction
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

class J15ReasonSearchFragment : BaseFragment() {
    /**
     * Holds "code" or "keyword" and is sent as the rbReason parameter. Only refresh() changes it,
     * on each edit and each change of the radio group, so it starts as "code".
     */
    private var _rbReason: String = "code"

    /**
     * Assigned in onViewCreated and then read by refresh(), search() and hideKeyboardFrom(), so
     * none of these may run before the view exists.
     */
    internal lateinit var _searchEditText: EditText
    private lateinit var _searchButton: Button
    private lateinit var _searchBy: RadioGroup

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reason_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The header shows the text for the jurisdiction selected at the moment the view is built.
        view.findViewById<TextView>(R.id.text).text = StringUtil.stringForJurisdiction(RESTClient.selectedJurisdiction)

        _searchEditText = view.findViewById(R.id.edit1)
        _searchButton = view.findViewById(R.id.search_button)
        _searchBy = view.findViewById(R.id.search_by)

        // Only afterTextChanged does any work, so refresh() runs once per edit, after the text has
        // already changed.
        _searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                refresh()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // search() reads the text and the mode at click time, so the click always sends the latest
        // values.
        _searchButton.setOnClickListener { search() }
        // Switching between code and keyword re-runs refresh() too.
        _searchBy.setOnCheckedChangeListener { _, _ -> refresh() }
    }

    /**
     * Keeps the button state and _rbReason in step with the current text and radio selection; it
     * does no network work.
     */
    private fun refresh() {
        // Whitespace alone does not enable the button; search() trims the text it sends.
        _searchButton.isEnabled = _searchEditText.text.isNotBlank()
        _rbReason = if (_searchBy.checkedRadioButtonId == R.id.reason_code) {
            "code"
        } else {
            "keyword"
        }
    }

    private fun search() {
        // Trimming makes "  CO45 " search as "CO45", and the same trimmed term appears in the
        // no-match alert.
        val searchTerm = _searchEditText.text.toString().trim()

        val api = RESTClient.API.GetJ15ReasonCodeSearchResult
        val parameters: Map<String, String>? = mapOf(
            "rbReason" to _rbReason,
            "txtSearch" to searchTerm
        )

        // Captured once so the response handler can restore input and the progress bar even if the
        // fragment has been detached by then.
        val activity = requireActivity()
        // Runs only from the response handler, after the isAdded check, so requireActivity() still
        // has an activity to return. An empty message, as left by a transport error or a non-JSON
        // body, becomes the no-connection text.
        val failureCallback: ((String) -> Unit)? = {
            DialogUtil.displayAlertDialog(
                requireActivity(),
                getString(R.string.app_name),
                if (it.isNotEmpty()) it else getString(R.string.dialog_message_no_connection),
                android.R.string.ok
            )
        }

        if (parameters == null) {
            val cachedResponse = SimpleRESTCache.getCachedResponseForAPI(api, RESTClient.selectedJurisdiction)
            if (cachedResponse.isNotEmpty()) {
                val getJ15ReasonCodeSearchResultResponse = Gson().fromJson(
                    cachedResponse,
                    GetJ15ReasonCodeSearchResultResponse::class.java
                )

                requireActivity().hideKeyboardFrom(_searchEditText)

                if (getJ15ReasonCodeSearchResultResponse.reasonCodes.size == 1) {
                    // There's only one reason code that matched the search term

                    findNavController().navigate(
                        R.id.action_navigate_to_j15_reason_code_viewer,
                        bundleOf("reasonCode" to getJ15ReasonCodeSearchResultResponse.reasonCodes[0])
                    )

                    return
                } else if (getJ15ReasonCodeSearchResultResponse.reasonCodes.size > 1) {
                    findNavController().navigate(
                        R.id.action_navigate_to_j15_reason_codes,
                        bundleOf("reasonCodeSearchResultResponse" to getJ15ReasonCodeSearchResultResponse)
                    )

                    return
                }

                DialogUtil.displayAlertDialog(
                    requireActivity(),
                    getString(R.string.app_name),
                    "There is no reason code matching $searchTerm",
                    android.R.string.ok
                )

                return
            }
        }

        // Returns before input is blocked or the spinner shown, so nothing has to be undone.
        if (!NetworkUtil.isNetworkConnected(activity)) {
            DialogUtil.displayAlertDialog(
                activity,
                R.string.app_name,
                R.string.dialog_message_no_connection,
                android.R.string.ok
            )
            return
        }

        // Every response path re-enables input first, before the isAdded check, so the screen is
        // never left locked.
        activity.disableUserInteraction()

        // The progress bar belongs to the activity layout, not this fragment's, and is nullable,
        // so a layout without it is tolerated.
        val progressBar: ProgressBar? = activity.findViewById(R.id.progress_bar)
        progressBar?.visibility = View.VISIBLE

        // Jurisdiction goes in first and putAll follows, so a parameter with the same key would
        // replace it.
        val requestParameters: MutableMap<String, String> =
            mutableMapOf("Jurisdiction" to RESTClient.selectedJurisdiction.rawValue)
        parameters?.let {
            requestParameters.putAll(it)
        }
        // baseURL is a format string, and the API's raw value fills its placeholder.
        val url = String.format(RESTClient.baseURL, api.rawValue)

        Fuel.post(url)
            .jsonBody(Gson().toJson(requestParameters))
            .response { _, _, result ->
                activity.enableUserInteraction()

                val progressBarFin: ProgressBar? = activity.findViewById(R.id.progress_bar)
                progressBarFin?.visibility = View.GONE
                // The screen was left while the request ran: there is nothing to show the reply on.
                if (!isAdded) return@response

                // Fuel's Result yields data on success and error on failure, so data is non-null
                // whenever error is null.
                val (data, error) = result
                var diagnostics = ""
                var success = false
                if (error == null) {
                    val dataStr = String(data!!)
                    // The body is first read as a generic map only to pull out Diagnostics; the
                    // typed parse waits until that check passes.
                    val dataObj = try { Gson().fromJson<Map<String, Any>>(
                        dataStr,
                        object : TypeToken<Map<String, Any>>() {}.type
                    ) } catch (e: JsonSyntaxException) { null }
                    // A body that is not JSON, or a missing or non-string Diagnostics, leaves it
                    // empty.
                    diagnostics = dataObj?.get("Diagnostics") as? String ?: ""
                    // The match is exact and case-sensitive: "ok" or "OK " fails and is shown to
                    // the user as the error text.
                    success = "OK" == diagnostics

                    if (success) {
                        val getJ15ReasonCodeSearchResultResponse = Gson().fromJson(
                            dataStr,
                            GetJ15ReasonCodeSearchResultResponse::class.java
                        )

                        // The keyboard is dismissed before any navigation or alert so it does not
                        // cover the next screen.
                        requireActivity().hideKeyboardFrom(_searchEditText)

                        // Example: three matches for "CO45" pass the whole response to the list
                        // screen, one match passes just that code to the viewer, and zero shows
                        // "There is no reason code matching CO45".
                        if (getJ15ReasonCodeSearchResultResponse.reasonCodes.size == 1) {
                            // There's only one reason code that matched the search term

                            findNavController().navigate(
                                R.id.action_navigate_to_j15_reason_code_viewer,
                                bundleOf("reasonCode" to getJ15ReasonCodeSearchResultResponse.reasonCodes[0])
                            )
                        } else if (getJ15ReasonCodeSearchResultResponse.reasonCodes.size > 1) {
                            findNavController().navigate(
                                R.id.action_navigate_to_j15_reason_codes,
                                bundleOf("reasonCodeSearchResultResponse" to getJ15ReasonCodeSearchResultResponse)
                            )
                        } else {
                            DialogUtil.displayAlertDialog(
                                requireActivity(),
                                getString(R.string.app_name),
                                "There is no reason code matching $searchTerm",
                                android.R.string.ok
                            )
                        }

                        if (parameters == null) {
                            SimpleRESTCache.cacheResponseForAPI(api, RESTClient.selectedJurisdiction, dataStr)
                        }
                    }
                } else {
                    // A transport error is only logged; success stays false with empty
                    // diagnostics, so the user sees the no-connection message.
                    Log.d("AppLog", error.toString())
                }

                // Covers transport errors, non-JSON bodies and any Diagnostics value other than
                // "OK".
                if (!success) {
                    if (failureCallback != null) {
                        failureCallback(diagnostics)
                    } else {
                        val srl: SwipeRefreshLayout? = null
                        srl?.isRefreshing = false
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
     * Uses the given view's window token, so the view must still be attached for the keyboard to
     * close.
     */
    fun Context.hideKeyboardFrom(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun firebaseScreenName() = "Reason Code Search and Resolution"
}
