package backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.SimpleDateFormat

/** The stand-in backend's handlers for the APIs whose answer depends on the request's params. */
object J15Handlers {
    val all: Map<String, Handler> = mapOf(
        "GetJ15FeeSchedule" to ::feeSchedule,
        "GetJ15NCCIPTPTable" to ::ncciTable,
        "GetJ15ProviderEnrollmentApplicationStatus" to ::applicationStatus,
        "GetJ15ReasonCodeSearchResult" to ::reasonCodes
    )

    /** The fees of the state and year, of the one code when one is given, as an HTML table. */
    private fun feeSchedule(params: Map<String, String>, records: JsonObject, backend: StubBackend): Answer {
        val code = params["HCPCSCode1"].orEmpty().trim()
        val rows = records.getAsJsonArray("fees").filter {
            it.str("state") == params["State"] && it.str("year") == params["Year"] &&
                (code.isEmpty() || it.str("code").equals(code, ignoreCase = true))
        }
        if (rows.isEmpty()) return Answer(null, "No fee schedule for ${code.ifEmpty { "any code" }} in ${params["State"]} ${params["Year"]}")
        return html(table(listOf("HCPCS", "Description", "Fee"), listOf("code", "description", "fee"), rows))
    }

    /** The procedure-to-procedure edits whose column 1 code is the one asked for, as an HTML table. */
    private fun ncciTable(params: Map<String, String>, records: JsonObject, backend: StubBackend): Answer {
        val rows = records.getAsJsonArray("edits").filter { it.str("column1").equals(params["txtProcCode"], ignoreCase = true) }
        if (rows.isEmpty()) return Answer(null, "No PTP edits for procedure code ${params["txtProcCode"]}")
        return html(table(listOf("Column 1", "Column 2", "Modifier", "Effective"), listOf("column1", "column2", "modifier", "effectiveDate"), rows))
    }

    /** The applications whose NPI, PTAN, reference number or web tracking id is the value, received within the dates given. */
    private fun applicationStatus(params: Map<String, String>, records: JsonObject, backend: StubBackend): Answer {
        val field = mapOf("NPI" to "npi", "PTAN" to "ptan", "ID" to "referenceNumber", "WebTrackingID" to "webTrackingId")[params["searchBy"]]
            ?: return Answer(null, "Unknown search type ${params["searchBy"]}")
        val format = SimpleDateFormat("MM/dd/yyyy")
        val begin = params["receiptDateBegin"]?.takeIf { it.isNotEmpty() }?.let(format::parse)
        val end = params["receiptDateEnd"]?.takeIf { it.isNotEmpty() }?.let(format::parse)
        val found = records.getAsJsonArray("applications").filter {
            val received = format.parse(it.str("receiptDate"))
            it.str(field).equals(params["searchValue"], ignoreCase = true) &&
                (begin == null || !received.before(begin)) && (end == null || !received.after(end))
        }
        if (found.isEmpty()) return Answer(null, "No applications found for ${params["searchBy"]} ${params["searchValue"]}")
        return Answer(JsonObject().apply { add("applications", Gson().toJsonTree(found)) })
    }

    /** The reason codes equal to the code, or whose text holds the keyword; none is an answer too (the screen says so). */
    private fun reasonCodes(params: Map<String, String>, records: JsonObject, backend: StubBackend): Answer {
        val term = params["txtSearch"].orEmpty()
        val found = records.getAsJsonArray("reasonCodes").filter {
            if (params["rbReason"] == "keyword") it.str("reasonCodeHTML")!!.replace(Regex("<[^>]*>"), "").contains(term, ignoreCase = true)
            else it.str("reasonCode").equals(term, ignoreCase = true)
        }
        return Answer(JsonObject().apply { add("reasonCodes", Gson().toJsonTree(found)) })
    }

    private fun html(tableHTML: String) = Answer(JsonObject().apply { addProperty("tableHTML", tableHTML) })

    private fun table(headers: List<String>, fields: List<String>, rows: List<JsonElement>) =
        "<table><tr>" + headers.joinToString("") { "<th>$it</th>" } + "</tr>" +
            rows.joinToString("") { row -> "<tr>" + fields.joinToString("") { "<td>${row.str(it)}</td>" } + "</tr>" } + "</table>"
}
