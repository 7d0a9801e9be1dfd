/*
 * Gson reads the capitalised "Categories" key into categories, and Serializable lets the reply go
 * through Java serialization, which requires each Category to be serializable too.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GetDMEAMECategoryListByHCPCSIdResponse(
        @SerializedName("Diagnostics")
        val Diagnostics: String,

        @SerializedName("Categories")
        val categories: List<Category>
) : Serializable
