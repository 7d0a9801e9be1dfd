/*
 * Gson maps the reply's "Diagnostics" and "announcements" JSON keys onto these two read-only
 * properties.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName

data class GetAnnouncementsResponse (
    @SerializedName("Diagnostics")
    val Diagnostics: String,

    @SerializedName("announcements")
    val announcements: List<Announcement>
)
