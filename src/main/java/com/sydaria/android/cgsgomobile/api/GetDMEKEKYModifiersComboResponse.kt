/*
 * Immutable data class pairing Diagnostics with lblLongTimePeriod, each bound by @SerializedName;
 * equality compares both fields.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName

data class GetDMEKEKYModifiersComboResponse(
    @SerializedName("Diagnostics")
    val Diagnostics: String,
    @SerializedName("lblLongTimePeriod")
    val lblLongTimePeriod: String

) {

}
