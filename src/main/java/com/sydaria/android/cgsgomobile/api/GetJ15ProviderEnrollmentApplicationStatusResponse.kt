/*
 * Gson model of a response pairing a Diagnostics string with a list of Application entries.
 */
package com.sydaria.android.cgsgomobile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GetJ15ProviderEnrollmentApplicationStatusResponse(@field:SerializedName("Diagnostics")
                                                             val Diagnostics: String,
                                                             @field:SerializedName("applications")
                                                             val applications: List<Application>
) : Serializable
