/*
 * Data class holding Diagnostics and three string lists, each bound to a JSON key by
 * @SerializedName.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName

data class GetDMEKEKYModifiersTimePeriodsResponse(
    @SerializedName("Diagnostics")
    val Diagnostics: String,
    @SerializedName("timePeriods")
    val timePeriods: List<String>,
    @SerializedName("timePeriodsKeys")
    val timePeriodsKeys: List<String>,
    @SerializedName("notAppropriateKeys")
    val notAppropriateKeys: List<String>

) {

}
