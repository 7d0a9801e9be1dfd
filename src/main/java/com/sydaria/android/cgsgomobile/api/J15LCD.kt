/*
 * Mutable holder of LCD text, URLs, HCPCS codes and effective dates, assigned after construction.
 */
package com.sydaria.android.cgsgomobile.api

import java.io.Serializable

class J15LCD : Serializable {
    /**
     * Reading any lateinit property before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var lcdText: String
    lateinit var lcdUrl: String
    lateinit var relatedPolicyArticleUrl: String
    lateinit var relatedPolicyArticleText: String
    lateinit var hcpcsCodes: String
    lateinit var originalEffectiveDate: String
    lateinit var revisionEffectiveDate: String
}
