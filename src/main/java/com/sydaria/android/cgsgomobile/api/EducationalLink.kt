/*
 * Holds a procedure code with a link URL and its text; Serializable so ClaimLine, which lists
 * these, can be serialized.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class EducationalLink : Serializable {
    @SerializedName("ProcedureCode")
    lateinit var procedureCode: String
    @SerializedName("URL")
    lateinit var url: String
    @SerializedName("Text")
    lateinit var text: String

}
