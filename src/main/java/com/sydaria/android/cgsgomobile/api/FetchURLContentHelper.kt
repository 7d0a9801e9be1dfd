/*
 * Fetches a URL's raw bytes and passes them to a callback. When offline, fetch stops and shows a
 * no-connection dialog. Otherwise it blocks input and shows the activity's progress bar, then on
 * response restores both before calling onSuccess, or before showing the same dialog on error. The
 * bar is found by id, so an activity without one only loses input until the reply.
 */
package com.sydaria.android.cgsgomobile.api

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.extensions.disableUserInteraction
import com.sydaria.android.cgsgomobile.extensions.enableUserInteraction
import com.sydaria.android.cgsgomobile.util.DialogUtil
import com.sydaria.android.cgsgomobile.util.NetworkUtil
import com.github.kittinunf.fuel.Fuel

object FetchURLContentHelper {

    fun fetch(a: Activity, url: String, onSuccess: (ByteArray) -> Unit) {
        if (!NetworkUtil.isNetworkConnected(a)) {
            DialogUtil.displayAlertDialog(a, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
            return
        }

        showProgressBar(a)

        // Hiding comes first so input is restored on both success and failure.
        Fuel.get(url).response { _, _, (responseData, error) ->
            hideProgressBar(a)

            if (error == null) {
                onSuccess(responseData!!)
            } else {
                DialogUtil.displayAlertDialog(a, R.string.app_name, R.string.dialog_message_no_connection, android.R.string.ok)
            }
        }
    }

    private fun showProgressBar(a: Activity) {
        a.disableUserInteraction()
        val bar: ProgressBar? = a.findViewById(R.id.progress_bar)
        if (bar != null) {
            bar.visibility = View.VISIBLE
        }
    }

    internal fun hideProgressBar(a: Activity) {
        a.enableUserInteraction()
        val bar: ProgressBar? = a.findViewById(R.id.progress_bar)
        if (bar != null) {
            bar.visibility = View.GONE
        }
    }
}
