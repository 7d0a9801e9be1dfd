package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * modifierOrder is a String, so sorting by it puts "10" before "2".
 */
data class Modifier(
    @SerializedName("ModifierId") val modifierId: Int,
    @SerializedName("ModifierName") val modifierName: String,
    @SerializedName("ModifierDescription") val modifierDescription: String,
    @SerializedName("ModifierOrder") val modifierOrder: String
): Serializable
