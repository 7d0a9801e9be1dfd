/*
 * Gson maps the "SubScenarios" key onto subScenarios alongside "Diagnostics", and Serializable
 * lets the reply and its SubScenario elements be written with Java serialization.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GetDMEAMESubScenarioListByIdResponse(
        @SerializedName("Diagnostics")
        val Diagnostics: String,

        @SerializedName("SubScenarios")
        val subScenarios: List<SubScenario>
) : Serializable
