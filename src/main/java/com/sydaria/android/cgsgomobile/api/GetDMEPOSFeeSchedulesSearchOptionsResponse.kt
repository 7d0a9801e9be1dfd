/*
 * Holds quarter and state option lists, each with a separate key list; all four are lateinit.
 */
package com.sydaria.android.cgsgomobile.api

class GetDMEPOSFeeSchedulesSearchOptionsResponse {
    lateinit var quarters: ArrayList<String>
    lateinit var quartersKeys: ArrayList<String>
    lateinit var states: ArrayList<String>
    lateinit var statesKeys: ArrayList<String>
}
