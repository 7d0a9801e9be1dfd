/*
 * Gson model of a reason-code search response: a Diagnostics string plus a list of ReasonCode
 * entries.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GetJ15ReasonCodeSearchResultResponse(

        @field:SerializedName("Diagnostics")
        val Diagnostics: String,

        @field:SerializedName("reasonCodes")
        val reasonCodes: List<ReasonCode>


		):Serializable
