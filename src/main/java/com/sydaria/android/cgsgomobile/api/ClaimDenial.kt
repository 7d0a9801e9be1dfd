/*
 * Holds one claim denial's reason and remark codes, remittance message and details, read by Gson
 * and Java-serializable.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ClaimDenial(

    @SerializedName("reasonCode")
    val reasonCode: String,

    @SerializedName("remarkCode")
    val remarkCode: String,


    @SerializedName("remitMessage")
    val remitMessage: String,


    @SerializedName("details")
    val details: String

) : Serializable {

}
