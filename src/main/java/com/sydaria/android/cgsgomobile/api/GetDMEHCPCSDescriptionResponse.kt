/*
 * Immutable data class pairing Diagnostics with hcpcsDescription, each read from the JSON key
 * named in @SerializedName.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName

data class GetDMEHCPCSDescriptionResponse(
    @SerializedName("Diagnostics")
    val Diagnostics: String,
    @SerializedName("hcpcsDescription")
    val hcpcsDescription: String

) {

}
