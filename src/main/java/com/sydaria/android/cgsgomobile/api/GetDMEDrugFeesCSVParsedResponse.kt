/*
 * Holds a lateinit DMEDrugFee list and a note that defaults to empty.
 */
package com.sydaria.android.cgsgomobile.api

class GetDMEDrugFeesCSVParsedResponse {
    lateinit var drugFees: ArrayList<DMEDrugFee>
    var drugFeesNote: String = ""
}
