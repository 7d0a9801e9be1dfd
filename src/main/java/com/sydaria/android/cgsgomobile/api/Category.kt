/*
 * Groups scenarios under a named category with LCD and PA numbers and links, parsed by Gson.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor and absent JSON keys
 * keep these defaults.
 */
data class Category(
    @SerializedName("Scenarios") val scenarios: List<Scenario> = emptyList(),
    @SerializedName("CategoryID") val categoryID: Int = 0,
    @SerializedName("CategoryName") val categoryName: String = "",
    @SerializedName("LCD") val LCD: String = "",
    @SerializedName("LCDNumber") val LCDNumber: String = "",
    @SerializedName("LCDWeblink") val LCDWeblink: String = "",
    @SerializedName("PA") val PA: String = "",
    @SerializedName("PANumber") val PANumber: String = "",
    @SerializedName("PAWebLink") val PAWebLink: String = ""
) : Serializable {
    // A category is represented by its name only
    override fun toString(): String {
        // A category left at its defaults prints as an empty string.
        return categoryName
    }
}
