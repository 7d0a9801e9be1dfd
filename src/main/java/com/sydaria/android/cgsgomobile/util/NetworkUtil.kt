/*
 * Reports connectivity by scanning every network the ConnectivityManager lists and returning true
 * at the first one in CONNECTED state. It returns false when none is connected, including when the
 * list is empty.
 */
package com.sydaria.android.cgsgomobile.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

object NetworkUtil {
    fun isNetworkConnected(c: Context): Boolean {
        val connectivity = c.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        val info = connectivity.allNetworkInfo
        for (networkInfo in info) {
            if (networkInfo.state == NetworkInfo.State.CONNECTED) { return true }
        }
        return false
    }
}
