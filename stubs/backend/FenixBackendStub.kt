/*
 * Stand-in for the FENIX 360 backend, which can't be had here: a small HTTP server on 127.0.0.1
 * (ephemeral port), its data kept in memory and seeded from stubs/backend/seed.json. Tests and the
 * start driver run it in-process and point the app at baseUrl. Each module's endpoints live in
 * their own file beside this one and are registered in init.
 */
package com.quameto.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.json.JSONArray
import org.json.JSONObject

class StubRequest(
    val method: String,
    val path: String,
    val pathParams: Map<String, String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: String,
    val user: JSONObject?,
    val sessionId: String?,
) {
    val json: JSONObject by lazy { runCatching { JSONObject(body) }.getOrDefault(JSONObject()) }
    val form: Map<String, String> by lazy { parseParams(body) }

    /** The first non-blank query parameter among names. */
    fun param(vararg names: String): String = names.firstNotNullOfOrNull { query[it]?.trim()?.takeIf(String::isNotBlank) }.orEmpty()
}

class StubReply(
    val status: Int,
    val body: ByteArray,
    val contentType: String,
    val headers: Map<String, String> = emptyMap(),
)

fun jsonReply(status: Int, json: JSONObject, headers: Map<String, String> = emptyMap()) =
    StubReply(status, json.toString().toByteArray(), "application/json; charset=utf-8", headers)

fun okReply(message: String? = null, fill: JSONObject.() -> Unit = {}) =
    jsonReply(200, JSONObject().put("ok", true).apply { message?.let { put("message", it) } }.apply(fill))

fun errorReply(status: Int, message: String) = jsonReply(status, JSONObject().put("ok", false).put("message", message))

fun parseParams(text: String): Map<String, String> = text.split('&').filter { it.contains('=') }.associate {
    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
}

/** Rounded to cents. */
fun money(value: Double) = Math.round(value * 100.0) / 100.0

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

class FenixBackendStub(seedFile: File = File("stubs/backend/seed.json")) : AutoCloseable {
    private class Route(val method: String, val pattern: Regex, val names: List<String>, val public: Boolean, val handler: (StubRequest) -> StubReply)

    val seed = JSONObject(seedFile.readText())
    val users: List<JSONObject> = seed.getJSONArray("usuarios").objects()
    val sessions = ConcurrentHashMap<String, JSONObject>()
    /** Stored PDFs by id: the file name and the lines printed in it. */
    val documents = ConcurrentHashMap<String, Pair<String, List<String>>>()
    private val routes = mutableListOf<Route>()
    private val lock = Any()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        seed.optJSONArray("documentos")?.objects()?.forEach { doc ->
            documents[doc.getString("id")] = doc.getString("archivo") to doc.getJSONArray("lineas").let { a -> (0 until a.length()).map(a::getString) }
        }
        authEndpoints()
        clientesEndpoints()
        tallerEndpoints()
        posEndpoints()
        copiadorasEndpoints()
        contabilidadEndpoints()
        cutterEndpoints()
        comprasEndpoints()
        inventarioEndpoints()
        server.createContext("/") { exchange -> synchronized(lock) { respond(exchange, dispatch(exchange)) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    /** The stored products, read on each call: purchases add to the same list. */
    fun productos(): List<JSONObject> = seed.getJSONArray("productos").objects()

    fun producto(id: Long) = productos().firstOrNull { it.getLong("id") == id }

    /** Registers a handler; {name} segments become path parameters. Only public routes run without a session. */
    fun route(method: String, path: String, public: Boolean = false, handler: (StubRequest) -> StubReply) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val pattern = Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)"))
        routes += Route(method, pattern, names, public, handler)
    }

    /** Stores a document and gives the path it is downloaded from. */
    fun storeDocument(fileName: String, lines: List<String>): String {
        val id = UUID.randomUUID().toString().take(8)
        documents[id] = fileName to lines
        return "/api/documentos/$id"
    }

    fun pdf(lines: List<String>): ByteArray = PDDocument().use { document ->
        val page = PDPage()
        document.addPage(page)
        PDPageContentStream(document, page).use { stream ->
            stream.beginText()
            stream.setFont(PDType1Font.HELVETICA, 11f)
            stream.newLineAtOffset(50f, 740f)
            lines.forEach { line ->
                stream.showText(line.filter { it.code in 32..255 })
                stream.newLineAtOffset(0f, -16f)
            }
            stream.endText()
        }
        ByteArrayOutputStream().also(document::save).toByteArray()
    }

    private fun dispatch(exchange: HttpExchange): StubReply {
        val path = exchange.requestURI.rawPath
        val sessionId = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim() }.firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter('=')
        val user = sessionId?.let { sessions[it] }
        for (route in routes) {
            if (route.method != exchange.requestMethod) continue
            val match = route.pattern.matchEntire(path) ?: continue
            if (user == null && !route.public) return errorReply(401, "Sesión no autenticada.")
            val request = StubRequest(
                method = exchange.requestMethod,
                path = path,
                pathParams = route.names.zip(match.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap(),
                query = parseParams(exchange.requestURI.rawQuery.orEmpty()),
                headers = exchange.requestHeaders.mapValues { it.value.first() },
                body = exchange.requestBody.readBytes().toString(Charsets.UTF_8),
                user = user,
                sessionId = sessionId,
            )
            return route.handler(request)
        }
        return errorReply(404, "Ruta no encontrada: ${exchange.requestMethod} $path")
    }

    private fun respond(exchange: HttpExchange, reply: StubReply) {
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    override fun close() = server.stop(0)

    companion object {
        const val SESSION_COOKIE = "fenix_session"
    }
}
