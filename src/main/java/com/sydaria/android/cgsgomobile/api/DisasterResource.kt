/*
 * Pairs a name with HTML content; only isExpanded can change after construction.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName

data class DisasterResource (
    @SerializedName("name") val name: String,
    @SerializedName("html") val html: String,
    var isExpanded: Boolean
)
