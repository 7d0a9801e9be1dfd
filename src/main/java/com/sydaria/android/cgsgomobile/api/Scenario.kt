/*
 * Holds one scenario and its sub-scenarios, as Gson parses them from JSON.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Gson can start from these values and keep them for absent
 * keys.
 */
data class Scenario(
        @SerializedName("SubScenarios") val subScenarios:List<SubScenario>? = listOf(),
        @SerializedName("ScenarioID") val scenarioID:Int = 0,
        @SerializedName("ScenarioName") val scenarioName:String = "",
        @SerializedName("Notes") val notes:String? = ""
) : Serializable {
    /**
     * Anything that turns a scenario into text, such as a list, shows only its name.
     */
    override fun toString(): String {
        return scenarioName
    }
}
