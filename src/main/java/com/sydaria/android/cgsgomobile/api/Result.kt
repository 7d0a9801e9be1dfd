/*
 * Holds one HCPCS code, its ID, description and categories, as Gson parses them from JSON.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * No defaults, so a key missing from the JSON leaves its field null despite the non-null type.
 */
data class Result(
        @SerializedName("Categories") val categories: List<Category>,
        @SerializedName("HCPCSID") val HCPCSID: Int,
        @SerializedName("HCPCSCode") val HCPCSCode: String,
        @SerializedName("HCPCSDescription") val HCPCSDescription:String
) : Serializable
