/*
 * Gson model pairing an HCPCS id with its code.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class HCPCS(
    @SerializedName("HCPCSID") val HCPCSID: Int = 0,
    @SerializedName("HCPCSCode") val HCPCSCode: String = ""
): Serializable {
    /**
     * Text rendering shows only the code, never the id.
     */
    override fun toString(): String {
        return HCPCSCode
    }
}
