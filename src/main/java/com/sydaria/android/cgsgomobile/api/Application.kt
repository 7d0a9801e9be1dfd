/*
 * Carries one application's reference number, region, type, status and status text, read by Gson
 * from same-named JSON keys and Java-serializable so it can be passed whole.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Application(

    @SerializedName("referenceNumber")
    val referenceNumber: String,

    @SerializedName("region")
    val region: String,


    @SerializedName("applicationType")
    val applicationType: String,


    @SerializedName("applicationStatus")
    val applicationStatus: String,

    @SerializedName("statusDescription")
    val statusDescription: String
) : Serializable {

}
