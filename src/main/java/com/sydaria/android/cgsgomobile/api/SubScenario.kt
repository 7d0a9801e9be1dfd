package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor. Gson uses it, and absent
 * keys keep these defaults.
 */
data class SubScenario(
        @SerializedName("Modifiers") val modifiers:List<Modifier>? = listOf(),
        @SerializedName("SubScenarioID") val subScenarioID:Int = 0,
        @SerializedName("SubScenarioName") val subScenarioName:String = ""
) : Serializable {
    /**
     * Anything that renders a SubScenario through toString shows only its name.
     */
    override fun toString(): String {
        return subScenarioName
    }
}
