package backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * The stand-in backend's handlers for the APIs whose answer depends on the request's params.
 * The AME APIs all read one tree, the categories (with their HCPCS ids and scenarios) and HCPCS codes held under
 * GetDMEAMEInitialSearchOptions, which answers it as it is; their own records are empty.
 */
object DMEHandlers {
    val all: Map<String, Handler> = mapOf(
        "GetDMEAMEHCPCSListByCategoryId" to { params, _, backend ->
            val ids = ame(params, backend).categories(params["CategoryID"]).flatMap { it.ids() }
            val hcpcs = ame(params, backend).getAsJsonArray("HCPCSs").filter { it.id("HCPCSID") in ids }
            answer("HCPCSs", hcpcs, "No HCPCS codes for category ${params["CategoryID"]}")
        },
        "GetDMEAMECategoryListByHCPCSId" to { params, _, backend ->
            val categories = ame(params, backend).holding(params["HCPCSID"])
            answer("Categories", categories, "No categories for HCPCS ${params["HCPCSID"]}")
        },
        "GetDMEAMEScenarioListByHCPCSandCategory" to { params, _, backend ->
            val categories = ame(params, backend).holding(params["HCPCSID"])
                .filter { params["CategoryID"].isNullOrEmpty() || it.str("CategoryID") == params["CategoryID"] }
            answer("Scenarios", categories.flatMap { it.scenarios() }, "No scenarios for HCPCS ${params["HCPCSID"]}")
        },
        "GetDMEAMESubScenarioListById" to { params, _, backend ->
            val scenario = ame(params, backend).categories(params["CategoryID"]).flatMap { it.scenarios() }
                .firstOrNull { it.str("ScenarioID") == params["ScenarioID"] }
            val subScenarios = scenario?.asJsonObject?.getAsJsonArray("SubScenarios")?.toList()
            answer("SubScenarios", subScenarios, "No sub-scenarios for scenario ${params["ScenarioID"]}")
        },
        "GetDMEAMEHCPCSModifierDataList" to { params, _, backend ->
            // The one category holding both the HCPCS code and the scenario, with only that scenario and the chosen
            // sub-scenario (all of them when none is chosen), and the HCPCS code's own fields.
            val tree = ame(params, backend)
            val hcpcs = tree.getAsJsonArray("HCPCSs").firstOrNull { it.str("HCPCSID") == params["HCPCSID"] }
            val category = tree.holding(params["HCPCSID"])
                .filter { params["CategoryID"].isNullOrEmpty() || it.str("CategoryID") == params["CategoryID"] }
                .firstOrNull { c -> c.scenarios().any { it.str("ScenarioID") == params["ScenarioID"] } }
                ?.asJsonObject?.deepCopy()
            val scenario = category?.scenarios()?.first { it.str("ScenarioID") == params["ScenarioID"] }?.asJsonObject
            val subScenarios = scenario?.getAsJsonArray("SubScenarios")?.filter {
                params["SubScenarioID"].isNullOrEmpty() || it.str("SubScenarioID") == params["SubScenarioID"]
            }
            if (hcpcs == null || category == null || scenario == null || subScenarios.isNullOrEmpty()) {
                Answer(null, "No modifier data for HCPCS ${params["HCPCSID"]} and scenario ${params["ScenarioID"]}")
            } else {
                scenario.add("SubScenarios", JsonArray().apply { subScenarios.forEach { add(it) } })
                category.add("Scenarios", JsonArray().apply { add(scenario) })
                val result = hcpcs.asJsonObject.deepCopy()
                result.add("Categories", JsonArray().apply { add(category) })
                Answer(JsonObject().apply { add("result", result) })
            }
        },
        "GetDMEClaimInformation" to { params, records, _ ->
            val claim = records.getAsJsonArray("Claims").firstOrNull { it.str("CCN") == params["CCN"] }
            if (claim == null) Answer(null, "No claim found for CCN ${params["CCN"]}") else Answer(claim.asJsonObject)
        },
        "GetDMEClaimDenialResolution" to { params, records, _ ->
            records.matching("claimDenials", "reasonCode", params["txtANSIReasonCode"])?.let { Answer(it) }
                ?: Answer(null, "No resolution for reason code ${params["txtANSIReasonCode"]}")
        },
        "GetDMEHCPCSDescription" to { params, records, _ ->
            val code = records.getAsJsonArray("codes")
                .firstOrNull { it.str("hcpcs").equals(params["txtHCPCS"], ignoreCase = true) }
            if (code == null) Answer(null, "No description for HCPCS ${params["txtHCPCS"]}") else Answer(code.asJsonObject)
        },
        "GetDMEKEKYModifiersCombo" to { params, records, _ ->
            val combo = records.getAsJsonArray("combos").firstOrNull { c ->
                listOf("dpTimePeriod", "txtAc", "txtBaseCode").all { c.str(it).equals(params[it], ignoreCase = true) }
            }
            if (combo == null) Answer(null, "No KE/KY answer for ${params["txtAc"]} with ${params["txtBaseCode"]}")
            else Answer(combo.asJsonObject)
        },
        "GetDMEPOSFeeSchedule" to { params, records, _ ->
            // The fees of the state and quarter whose code starts with the code typed (all of them when it is blank).
            val fees = records.getAsJsonArray("fees").filter {
                it.str("state") == params["mnuState"] && it.str("quarter") == params["mnuFeeSelection"] &&
                    it.str("code")!!.startsWith(params["txtCode"].orEmpty().trim(), ignoreCase = true)
            }
            val rows = fees.joinToString("") { f ->
                "<tr>" + listOf("code", "modifier", "ceiling", "floor").joinToString("") { "<td>${f.str(it)}</td>" } + "</tr>"
            }
            if (fees.isEmpty()) Answer(null, "No fees for ${params["txtCode"]} in ${params["mnuState"]}, ${params["mnuFeeSelection"]}")
            else Answer(JsonObject().apply {
                addProperty("tableHTML", "<table><tr><th>HCPCS</th><th>Mod</th><th>Ceiling</th><th>Floor</th></tr>$rows</table>")
            })
        },
        "GetDMEDrugFeesCSVParsed" to { params, records, _ ->
            records.getAsJsonObject("files").getAsJsonObject(params["CSVPath"])?.let { Answer(it) }
                ?: Answer(null, "No drug fees file ${params["CSVPath"]}")
        },
        "GetDMEPhysicianLetters" to { _, records, backend ->
            // Each letter's url points at this stand-in, which serves a small PDF for it.
            val letters = records.getAsJsonArray("physicianLetters").map { l ->
                JsonObject().apply {
                    addProperty("title", l.str("title"))
                    addProperty("url", backend.root + "/files/" + l.str("file") + ".pdf")
                }
            }
            answer("physicianLetters", letters, "No physician letters")
        }
    )

    /** The AME tree of the request's jurisdiction. */
    private fun ame(params: Map<String, String>, backend: StubBackend): JsonObject =
        backend.data.getAsJsonObject("GetDMEAMEInitialSearchOptions").getAsJsonObject(params["Jurisdiction"])

    /** The category with that id, or every category when no id is given. */
    private fun JsonObject.categories(id: String?) =
        getAsJsonArray("Categories").filter { id.isNullOrEmpty() || it.str("CategoryID") == id }

    /** The categories that hold the HCPCS code with that id. */
    private fun JsonObject.holding(hcpcsID: String?) =
        getAsJsonArray("Categories").filter { c -> c.ids().any { it.toString() == hcpcsID } }

    private fun JsonElement.ids() = asJsonObject.getAsJsonArray("HCPCSIDs").map { it.asInt }

    private fun JsonElement.id(field: String) = asJsonObject.get(field).asInt

    private fun JsonElement.scenarios() = asJsonObject.getAsJsonArray("Scenarios").toList()

    /** [list] under [name], or the non-OK [none] when it is empty or missing. */
    private fun answer(name: String, list: List<JsonElement>?, none: String) =
        if (list.isNullOrEmpty()) Answer(null, none)
        else Answer(JsonObject().apply { add(name, JsonArray().apply { list.forEach { add(it) } }) })
}
