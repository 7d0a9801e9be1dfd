/*
 * Keeps JSON responses in a process-wide in-memory map keyed "api_jurisdiction" from both raw
 * values. A miss returns an empty string, and storing again for the same pair overwrites the old
 * entry.
 */
package com.sydaria.android.cgsgomobile.util

import com.sydaria.android.cgsgomobile.api.RESTClient

object SimpleRESTCache {

    private val CACHE: MutableMap<String, String> = HashMap()

    fun getCachedResponseForAPI(api: RESTClient.API, jur: RESTClient.Jurisdiction): String =
        CACHE.getOrElse("${api.rawValue}_${jur.rawValue}") { "" }

    fun cacheResponseForAPI(api: RESTClient.API, jur: RESTClient.Jurisdiction, jsonResponse: String) {
        CACHE["${api.rawValue}_${jur.rawValue}"] = jsonResponse
    }
}
