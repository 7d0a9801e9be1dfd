/*
 * Describes one calendar event read by Gson; date, times and time zone stay raw strings, so any
 * parsing or zone conversion happens in code that reads them.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName

data class CalendarEvent(
    @SerializedName("name") val name: String,
    @SerializedName("date") val date: String,
    @SerializedName("startTime") val startTime: String,
    @SerializedName("endTime") val endTime: String,
    @SerializedName("timeZone") val timeZone: String,
    @SerializedName("intendedAudience") val intendedAudience: String,
    @SerializedName("type") val type: String,
    @SerializedName("description") val description: String,
    @SerializedName("registerUrl") val registerUrl: String
)
