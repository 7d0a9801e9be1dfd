/*
 * Gson fills claimDenials from "claimDenials"; because the list is mutable, callers can add or
 * remove denials after parsing, and the reply is Serializable.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GetDMEClaimDenialResolutionResponse(
        @SerializedName("Diagnostics")
        val Diagnostics: String,

        @SerializedName("claimDenials")
        val claimDenials: MutableList<ClaimDenial>
) : Serializable
