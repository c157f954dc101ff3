// Stands in for the app's backend: a small in-memory HTTP server (JDK HttpServer + gson) that the tests and the
// README start command run inside the same JVM. Nothing here is part of the app.
package com.pelranor.stub.server

/*
 * Envelope of every JSON answer under /api/ (what rest.RetrofitCallback reads):
 *   success: HTTP 200 {"code":0,"msg":"<readable text; some screens toast it>","data":<payload or null>}
 *   failure: HTTP 400 (bad input, rule refused) | 401 (login needed: token missing or unknown) | 403 (not yours) |
 *            404 (no such route or record) | 500, body {"code":<same number as the HTTP status>,"msg":"<reason>","data":null}
 *   success <=> HTTP 2xx and code == 0. ListWrapper = {"data":[..],"total":<all matches>,"page","pageSize"} (page 1-based,
 *   page_size default 20). Keys in snake_case, out camelCase; booleans out 1/0; dates "yyyy-MM-dd HH:mm:ss" (JVM zone).
 *   The first `token` header counts ("old, new" counts as its first part); H5 pages also read a `token` query parameter.
 *   The token route never answers 401; public routes treat an unknown token as no login.
 * Audit statuses (business apply/resubmit, business edits of mobile/address/location, certification) start at 0 (under
 * review) and change only by operator calls (approve -> 1, reject -> 2).
 * SMS: each GET common/v1/validate_code makes a new random 6-digit code (10 min, single use); the SMS text is printed to
 * stdout ("[SMS to <mobile>] ...") and kept for lastCode.
 */

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors
import javax.imageio.ImageIO

object BackendServer {
    private var server: HttpServer? = null
    var port = 0
        private set
    val origin get() = "http://127.0.0.1:$port"
    val baseUrl get() = "$origin/api/"
    /** All data; read it from tests under synchronized(store) if the server may be busy. */
    val store = Store()
    val operator = Operator(store)

    /** Starts once per JVM (class loader) on 127.0.0.1 and returns the port; later calls return the same port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        if (server != null) return this.port
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        this.port = s.address.port
        synchronized(store) { store.load(origin) }
        s.start()
        server = s
        println("Backend stand-in listening on $baseUrl")
        return this.port
    }

    fun lastCode(mobile: String): String? = synchronized(store) { store.codes[mobile]?.code }

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    private fun handle(ex: HttpExchange) {
        var status = 200
        var type = "application/json; charset=utf-8"
        val out: ByteArray = try {
            val req = Req(ex, store)
            val res = synchronized(store) { Routes.dispatch(req) }
            if (res is Raw) {
                status = res.status; type = res.type; res.bytes
            } else envelope(0, req.msg, j(res))
        } catch (e: Exception) {
            val f = e as? Fail ?: Fail(500, e.toString()).also { e.printStackTrace() }
            status = f.status
            if (ex.requestURI.rawPath.startsWith("/h5/")) {
                type = "text/html; charset=utf-8"; html("Error $status", f.message ?: "").bytes
            } else envelope(status, f.message, JsonNull.INSTANCE)
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (out.isEmpty()) -1 else out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun envelope(code: Int, msg: String?, data: JsonElement) = gson.toJson(obj("code" to code, "msg" to (msg ?: ""), "data" to data)).toByteArray()
}

class Fail(val status: Int, msg: String) : RuntimeException(msg)

/** A non-envelope answer: an image, an uploaded file or an H5 page. */
class Raw(val type: String, val bytes: ByteArray, val status: Int = 200)

class Req(val ex: HttpExchange, val store: Store) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.rawPath
    val q: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
        val kv = it.split('=', limit = 2)
        dec(kv[0]) to dec(kv.getOrElse(1) { "" })
    }
    val bytes: ByteArray = ex.requestBody.readBytes()
    val body: JsonObject by lazy {
        val text = String(bytes, Charsets.UTF_8)
        if (text.isBlank()) JsonObject() else try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: Exception) {
            throw Fail(400, "Malformed JSON body")
        }
    }
    val token: String? = ex.requestHeaders["token"]?.firstOrNull()?.split(',')?.first()?.trim()?.takeIf { it.isNotEmpty() }
        ?: q["token"]?.takeIf { it.isNotEmpty() }
    var msg = "OK"
    val viewer: UserRow? get() = token?.let { store.sessions[it] }?.let { store.users[it] }
    val me: UserRow get() = viewer ?: throw Fail(401, "Please log in first")

    fun str(k: String): String? = body.get(k)?.takeIf { it.isJsonPrimitive }?.asString
    fun need(k: String): String = str(k)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "$k is required")
    fun qp(k: String): String? = q[k]?.takeIf { it.isNotEmpty() }
    fun qneed(k: String): String = qp(k) ?: throw Fail(400, "$k is required")
    fun qd(k: String): Double = qneed(k).toDoubleOrNull() ?: throw Fail(400, "$k must be a number")
    fun arr(k: String): JsonArray? = body.get(k)?.takeIf { it.isJsonArray }?.asJsonArray

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
}

// ---- JSON helpers: Kotlin values to JSON (Boolean -> 1/0) ----
fun j(v: Any?): JsonElement = when (v) {
    null, Unit -> JsonNull.INSTANCE
    is JsonElement -> v
    is Boolean -> JsonPrimitive(if (v) 1 else 0)
    is Number -> JsonPrimitive(v)
    is String -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject().also { o -> v.forEach { (k, x) -> o.add(k.toString(), j(x)) } }
    is Iterable<*> -> JsonArray().also { a -> v.forEach { a.add(j(it)) } }
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg p: Pair<String, Any?>): JsonObject = JsonObject().put(*p)
fun JsonObject.put(vararg p: Pair<String, Any?>): JsonObject = apply { p.forEach { add(it.first, j(it.second)) } }
fun JsonObject.s(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
fun JsonObject.i(k: String): Int? = s(k)?.toDoubleOrNull()?.toInt()
fun JsonObject.arr(k: String): JsonArray = get(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

/** snake_case keys of a request object to the camelCase the app reads back (one level deep in arrays). */
fun camel(e: JsonElement): JsonElement = when {
    e.isJsonObject -> JsonObject().also { o ->
        e.asJsonObject.entrySet().forEach { (k, v) -> o.add(k.replace(Regex("_([a-z])")) { it.groupValues[1].uppercase() }, camel(v)) }
    }
    e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(camel(it)) } }
    else -> e
}

const val DATE = "yyyy-MM-dd HH:mm:ss"
fun now() = System.currentTimeMillis()
fun fmt(ms: Long?, pattern: String = DATE): String? = ms?.let { SimpleDateFormat(pattern).format(Date(it)) }
fun parseTime(s: String?): Long = try {
    SimpleDateFormat(DATE).parse(s!!)!!.time
} catch (e: Exception) {
    throw Fail(400, "Bad time '$s', expected $DATE")
}

fun html(title: String, text: String): Raw {
    val (t, x) = listOf(title, text).map { it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") }
    return Raw("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$t</title></head><body><h1>$t</h1><p>$x</p></body></html>".toByteArray())
}

private fun png(img: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()

fun qrPng(text: String): ByteArray {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360)
    val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
    return png(img)
}

fun solidPng(hex: String): ByteArray {
    val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { color = Color(hex.toIntOrNull(16) ?: 0x888888); fillRect(0, 0, 96, 96); dispose() }
    return png(img)
}

/** Parts of a multipart/form-data body in order: (file name, content type, bytes). */
fun multipart(r: Req): List<Triple<String?, String?, ByteArray>> {
    val ct = r.ex.requestHeaders.getFirst("Content-Type") ?: ""
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(ct)?.groupValues?.get(1)
        ?: throw Fail(400, "multipart/form-data expected")
    val data = r.bytes
    val delim = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
    val parts = mutableListOf<Triple<String?, String?, ByteArray>>()
    var i = find(data, delim.copyOfRange(2, delim.size), 0)
    if (i < 0) throw Fail(400, "Empty multipart body")
    i += delim.size - 2
    while (i + 1 < data.size && !(data[i] == '-'.code.toByte() && data[i + 1] == '-'.code.toByte())) {
        val headStart = i + 2
        val headEnd = find(data, "\r\n\r\n".toByteArray(), headStart)
        val end = find(data, delim, headEnd)
        if (headEnd < 0 || end < 0) throw Fail(400, "Truncated multipart body")
        val head = String(data, headStart, headEnd - headStart, Charsets.UTF_8)
        val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        val type = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(head)?.groupValues?.get(1)?.trim()
        parts += Triple(name, type, data.copyOfRange(headEnd + 4, end))
        i = end + delim.size
    }
    return parts
}

private fun find(a: ByteArray, p: ByteArray, from: Int): Int {
    if (from < 0) return -1
    outer@ for (i in from..a.size - p.size) {
        for (k in p.indices) if (a[i + k] != p[k]) continue@outer
        return i
    }
    return -1
}
