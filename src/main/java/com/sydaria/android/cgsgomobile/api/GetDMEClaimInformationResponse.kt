/*
 * Holds one DME claim lookup result whose fields Gson fills from the JSON keys named in
 * @SerializedName, and implements Serializable.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class GetDMEClaimInformationResponse: Serializable {
    @SerializedName("CCN")
    lateinit var ccn: String
    @SerializedName("Decision")
    lateinit var decision: String
    @SerializedName("DecisionTypeLink")
    lateinit var decisionTypeLink: String
    @SerializedName("ResponseType")
    lateinit var responseType: String
    @SerializedName("NPI")
    lateinit var npi: String
    /**
     * Both line lists use ClaimLine; a key missing from the JSON leaves its lateinit field unset,
     * so reading it throws.
     */
    @SerializedName("ClaimLines")
    lateinit var claimLines: List<ClaimLine>
    @SerializedName("CompletedClaimLines")
    lateinit var completedClaimLines: List<ClaimLine>
}
