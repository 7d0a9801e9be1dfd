/*
 * Holds one claim line parsed by Gson, with JSON keys given by the SerializedName annotations. It
 * is Serializable, as are its nested denial reasons and educational links, so the whole object can
 * be passed on.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ClaimLine : Serializable {

    @SerializedName("LineNumber")
    lateinit var lineNumber: String
    @SerializedName("ProcedureCode")
    lateinit var procedureCode: String
    @SerializedName("ActionCode")
    lateinit var actionCode: String
    @SerializedName("FromDate")
    lateinit var fromDate: String
    @SerializedName("ThruDate")
    lateinit var thruDate: String
    @SerializedName("Submitted")
    lateinit var submitted: String
    /**
     * Allowed and Decision start as empty strings, so they stay readable when the JSON omits them,
     * while an omitted lateinit field throws on first read.
     */
    @SerializedName("Allowed")
    var allowed: String = ""
    @SerializedName("SubmittedChargeCurrencyFormat")
    lateinit var submittedCharge: String
    @SerializedName("Decision")
    var decision: String = ""
    @SerializedName("NumberOfServices")
    lateinit var numberOfServices: String
    @SerializedName("ServiceTo")
    lateinit var serviceTo: String
    @SerializedName("ServiceFrom")
    lateinit var serviceFrom: String
    @SerializedName("CCN")
    lateinit var ccn: String
    @SerializedName("NPI")
    lateinit var npi: String
    @SerializedName("DenialCodeType")
    lateinit var denialCodeType: String
    /**
     * Stays an empty list when the key is absent.
     */
    @SerializedName("DenialReasons")
    var denialReasons: List<DenialReason> = emptyList()
    @SerializedName("EducationalLinks")
    var educationalLinks: List<EducationalLink> = emptyList()
}
