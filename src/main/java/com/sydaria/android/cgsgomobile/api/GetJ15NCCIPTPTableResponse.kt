/*
 * Gson model of a response holding a Diagnostics string and table HTML as one string.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GetJ15NCCIPTPTableResponse(
        @field:SerializedName("Diagnostics")
        val Diagnostics: String,
        @field:SerializedName("tableHTML")
        val tableHTML: String
) : Serializable
