// Stand-in for the app's backend, which is not in the files and can't be had here. A JDK HTTP server on
// 127.0.0.1 that answers POST /app/<API> with a JSON body {"Jurisdiction": <rawValue>, ...params}, computed
// from the records in stubs/server/data/*.json, and GET /files/<name> with a small PDF made on the fly.
// Tests start it in-process on a free port and point RESTClient.baseURL at it; `main` runs it on its own.
package backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/** An API's answer: the response's fields, or the non-OK Diagnostics text when the request names nothing held. */
class Answer(val fields: JsonObject?, val diagnostics: String = "OK")

/** Computes an API's answer from the request's params and that API's records for the request's jurisdiction. */
typealias Handler = (params: Map<String, String>, records: JsonObject, backend: StubBackend) -> Answer

class StubBackend(port: Int = 0, dataDir: File = File("stubs/server/data")) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** {API: {jurisdiction: {...}}}, merged from every data file. */
    val data = JsonObject()

    /** Handlers for the APIs whose answer depends on the params; any other API answers its records as they are. */
    private val handlers: Map<String, Handler> = J15Handlers.all + DMEHandlers.all

    /** The APIs asked for, in order: tests read it to see whether a request came. */
    val asked: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val port get() = server.address.port
    val root get() = "http://127.0.0.1:$port"
    /** The value for RESTClient.baseURL: %s takes API.rawValue. */
    val baseURL get() = "$root/app/%s"

    init {
        dataDir.listFiles { f -> f.name.endsWith(".json") }!!.sorted().forEach { file ->
            JsonParser.parseString(file.readText()).asJsonObject.entrySet().forEach { (k, v) -> data.add(k, v) }
        }
        server.createContext("/app/") { exchange ->
            val api = exchange.requestURI.path.removePrefix("/app/")
            asked.add(api)
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val params = JsonParser.parseString(body.ifEmpty { "{}" }).asJsonObject.entrySet()
                .associate { (k, v) -> k to if (v.isJsonPrimitive) v.asString else v.toString() }
            val answer = answer(api, params)
            val json = (answer.fields ?: JsonObject()).deepCopy()
            json.addProperty("Diagnostics", answer.diagnostics)
            send(exchange, 200, "application/json", Gson().toJson(json).toByteArray())
        }
        server.createContext("/files/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/files/")
            send(exchange, 200, "application/pdf", pdf(name))
        }
    }

    private fun answer(api: String, params: Map<String, String>): Answer {
        val records = data.getAsJsonObject(api)?.get(params["Jurisdiction"] ?: "")?.asJsonObject
            ?: return Answer(null, "No data for $api in jurisdiction ${params["Jurisdiction"]}")
        val handler = handlers[api] ?: return Answer(records)
        return handler(params, records, this)
    }

    private fun send(exchange: com.sun.net.httpserver.HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** A one-page PDF whose only text is the file's name. */
    fun pdf(name: String): ByteArray {
        val text = "BT /F1 18 Tf 72 720 Td (${name.replace(Regex("[()\\\\]"), "")}) Tj ET"
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${text.length} >>\nstream\n$text\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        )
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}

/** Runs the stand-in on its own: `port` (default 8080). */
fun main(args: Array<String>) {
    val backend = StubBackend(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Stand-in backend at ${backend.baseURL}")
}

/** The records of the list [name] whose [field] equals [value], case ignored; null when none does. */
fun JsonObject.matching(name: String, field: String, value: String?): JsonObject? {
    val found = getAsJsonArray(name).filter { it.asJsonObject.get(field)?.asString.equals(value, ignoreCase = true) }
    return if (found.isEmpty()) null else JsonObject().apply { add(name, Gson().toJsonTree(found)) }
}

fun JsonElement.str(field: String): String? = asJsonObject.get(field)?.takeIf { !it.isJsonNull }?.asString
