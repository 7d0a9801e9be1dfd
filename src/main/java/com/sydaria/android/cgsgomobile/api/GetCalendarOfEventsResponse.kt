/*
 * Gson binds the calendar reply's "Diagnostics" and "calendarEvents" JSON keys to these properties
 * by their serialized names.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName

data class GetCalendarOfEventsResponse (
        @SerializedName("Diagnostics")
        val Diagnostics: String,

        @SerializedName("calendarEvents")
        val calendarEvents: List<CalendarEvent>
)
