/*
 * Serializable holder for a lateinit DMELCD list; reading it before assignment throws.
 */
package com.sydaria.android.cgsgomobile.api

import java.io.Serializable

class GetDMELCDTableResponse: Serializable {
    lateinit var lcds: List<DMELCD>
}
