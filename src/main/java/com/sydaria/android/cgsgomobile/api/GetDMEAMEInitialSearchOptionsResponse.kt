/*
 * Returns both starting option lists in one reply: Gson maps "Categories" and "HCPCSs" to separate
 * lists next to "Diagnostics", and the class is Serializable.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GetDMEAMEInitialSearchOptionsResponse(
        @SerializedName("Diagnostics")
        val Diagnostics: String,

        @SerializedName("Categories")
        val categories: List<Category>,

        @SerializedName("HCPCSs")
        val HCPCSs: List<HCPCS>
) : Serializable
