/*
 * Unlike the list replies, the modifier data arrives as one "result" object that Gson binds beside
 * "Diagnostics", and the whole reply is Serializable.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GetDMEAMEHCPCSModifierDataListResponse(
        @SerializedName("Diagnostics")
        val Diagnostics: String,

        @SerializedName("result")
        val result: Result
) : Serializable
