/*
 * Gson-filled pair of an announcement's call-to-action and image URLs.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName

data class Announcement(
    @SerializedName("ctaUrl") val ctaUrl: String,
    @SerializedName("imgUrl") val imgUrl: String,
)
