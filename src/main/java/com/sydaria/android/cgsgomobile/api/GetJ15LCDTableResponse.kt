/*
 * Serializable holder for a lateinit J15LCD list; reading it before assignment throws.
 */
package com.sydaria.android.cgsgomobile.api

import java.io.Serializable

class GetJ15LCDTableResponse: Serializable {
    lateinit var lcds: List<J15LCD>
}
