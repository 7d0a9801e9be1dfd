/*
 * Maps each Jurisdiction to text, either a localized header from the application context's string
 * resources or a fixed hyphenated label. Both when blocks are expressions covering every enum
 * value, so a new Jurisdiction fails compilation until it is handled in each.
 */
package com.sydaria.android.cgsgomobile.util

import com.sydaria.android.cgsgomobile.CGSMedicareApplication
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.RESTClient.Jurisdiction
import com.sydaria.android.cgsgomobile.api.RESTClient.Jurisdiction.*

object StringUtil {

    fun stringForJurisdiction(jur: Jurisdiction): String {
        return when (jur) {
            J15_PART_A -> CGSMedicareApplication.context.getString(R.string
                    .header_j15_part_a)
            J15_PART_B ->  CGSMedicareApplication.context.getString(R.string
                    .header_j15_part_b)
            J15_HHH ->  CGSMedicareApplication.context.getString(R.string
                    .header_j15_hhh)
            JB_DME ->  CGSMedicareApplication.context.getString(R.string.header_jb_dme)
            JC_DME ->  CGSMedicareApplication.context.getString(R.string.header_jc_dme)
        }
    }

    fun firebaseStringForJurisdiction(jur: Jurisdiction): String {
        return when (jur) {
            J15_PART_A -> "J15-PartA"
            J15_PART_B -> "J15-PartB"
            J15_HHH -> "J15-HHH"
            JB_DME -> "DME-JB"
            JC_DME -> "DME-JC"
        }
    }

    // True for null or a zero-length string; whitespace such as " " counts as non-empty and
    // returns false.
    fun isNullOrEmpty(str: String?): Boolean {
        return str == null || str.isEmpty()
    }
}
