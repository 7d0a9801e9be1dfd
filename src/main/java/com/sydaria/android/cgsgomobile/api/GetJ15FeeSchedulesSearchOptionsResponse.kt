/*
 * Holds state and year option lists, each with its own key list; all four are lateinit.
 */
package com.sydaria.android.cgsgomobile.api

class GetJ15FeeSchedulesSearchOptionsResponse {
    lateinit var states: ArrayList<String>
    lateinit var statesKeys: ArrayList<String>
    lateinit var years: ArrayList<String>
    lateinit var yearsKeys: ArrayList<String>
}
