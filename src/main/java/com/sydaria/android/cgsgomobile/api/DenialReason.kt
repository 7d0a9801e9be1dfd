/*
 * Pairs a denial letter with its description; Serializable because ClaimLine, which is
 * Serializable, holds a list of these.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class DenialReason : Serializable {
    @SerializedName("DenialLetter")
    lateinit var denialLetter: String
    @SerializedName("DenialDescription")
    lateinit var denialDescription: String
}
