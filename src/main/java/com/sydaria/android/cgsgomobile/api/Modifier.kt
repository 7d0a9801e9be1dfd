package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * ModifierOrder is a String, so sorting by it puts "10" before "2".
 */
data class Modifier(
    @SerializedName("ModifierId") val ModifierId: Int,
    @SerializedName("ModifierName") val ModifierName: String,
    @SerializedName("ModifierDescription") val ModifierDescription: String,
    @SerializedName("ModifierOrder") val ModifierOrder: String
): Serializable
