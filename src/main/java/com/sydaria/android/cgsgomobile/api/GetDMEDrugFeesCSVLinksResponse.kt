/*
 * Holds quarter strings and quartersKeys in two lateinit lists; reading either unset throws.
 */
package com.sydaria.android.cgsgomobile.api

class GetDMEDrugFeesCSVLinksResponse {
    lateinit var quarters: ArrayList<String>
    lateinit var quartersKeys: ArrayList<String>
}
