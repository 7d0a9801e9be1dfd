/*
 * Gson binds the capitalised "Scenarios" key to the scenarios list and "Diagnostics" to its
 * string, and Serializable allows Java serialization of the reply.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GetDMEAMEScenarioListByHCPCSandCategoryResponse(
        @SerializedName("Diagnostics")
        val Diagnostics: String,

        @SerializedName("Scenarios")
        val scenarios: List<Scenario>
) : Serializable
