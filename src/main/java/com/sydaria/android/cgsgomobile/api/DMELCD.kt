/*
 * Holds LCD text and link for HCPCS codes and modifiers, with effective dates and a related policy
 * article; Serializable so it can be passed whole.
 */
package com.sydaria.android.cgsgomobile.api

import java.io.Serializable

class DMELCD : Serializable {
    lateinit var hcpcsCodes: String
    lateinit var hcpcsModifiers: String
    lateinit var lcdText: String
    lateinit var lcdUrl: String
    lateinit var originalEffectiveDate: String
    lateinit var revisionEffectiveDate: String
    lateinit var relatedPolicyArticleText: String
    lateinit var relatedPolicyArticleUrl: String
}
