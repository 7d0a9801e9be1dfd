/*
 * Holds one reason code and its HTML text, as Gson parses them from JSON.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ReasonCode(
        @SerializedName("reasonCode") val reasonCode:String,
        @SerializedName("reasonCodeHTML") val reasonCodeHTML:String
) : Serializable
