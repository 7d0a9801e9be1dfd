/*
 * Immutable data class pairing Diagnostics with a DisasterResource list, each read from its
 * @SerializedName key.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName

data class GetDisasterResourcesResponse(
    @SerializedName("Diagnostics")
    val Diagnostics: String,
    @SerializedName("disasterResources")
    val disasterResources: List<DisasterResource>

) {

}
