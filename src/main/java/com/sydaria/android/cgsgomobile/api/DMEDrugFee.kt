/*
 * Holds one code's description, fee and dosage, all as text.
 */
package com.sydaria.android.cgsgomobile.api

class DMEDrugFee {
    lateinit var code: String
    lateinit var description: String
    lateinit var fee: String
    lateinit var dosage: String
}
