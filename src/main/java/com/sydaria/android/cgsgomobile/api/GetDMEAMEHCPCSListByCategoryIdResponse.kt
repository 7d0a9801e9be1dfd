/*
 * Gson fills HCPCSs from the "HCPCSs" key and Diagnostics from "Diagnostics"; as Serializable, the
 * reply can pass through Java serialization with its HCPCS elements.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GetDMEAMEHCPCSListByCategoryIdResponse(
        @SerializedName("Diagnostics")
        val Diagnostics: String,

        @SerializedName("HCPCSs")
        val HCPCSs: List<HCPCS>
) : Serializable
