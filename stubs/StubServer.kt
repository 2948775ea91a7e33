// Stand-in for the app's own server, which is not in this repository: a small working replacement
// written from ApiRepository's calls, keeping its data in memory. Its AI model is StubModel.
// Start it alone (port 0 takes any free one):
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.lanrotor.calorieai.stubs.StubServerKt -Dexec.args="8080 demo secret"
package com.lanrotor.calorieai.stubs

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Instant
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Plain HTTP/1.1 on a socket, one request a connection, so that headers go out as written
 * (the JDK's HttpServer would send "Set-cookie").
 */
class StubServer(private val username: String, private val password: String, port: Int = 0) {
    private val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    /** Session cookies the server accepts; clearing it ends every session. */
    val sessions = mutableSetOf<String>()
    private val entries = LinkedHashMap<String, JSONObject>()
    private val settings = JSONObject()
        .put("visionModel", "stub-vision").put("taskModel", "stub-text")
        .put("activityLevel", "Moderate").put("pace", "Steady")
    private val plans = mutableListOf<JSONObject>()
    private var selectedPlanId = ""

    val url: String get() = "http://127.0.0.1:${socket.localPort}"

    init {
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { respond(it) } }
            }
        }
    }

    fun stop() = socket.close()

    private fun respond(client: Socket) {
        val input = client.getInputStream().buffered()
        val (method, target) = input.line().split(' ')
        val headers = generateSequence { input.line().ifEmpty { null } }
            .associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
        // A request body is read only by its Content-Length, so a chunked body is read as empty
        // and the request is routed with an empty JSON object. An HTTP/1.1 server must accept the
        // chunked transfer coding.
        val body = String(input.readNBytes(headers["content-length"]?.toInt() ?: 0))
        val extraHeaders = mutableListOf<String>()
        val (code, json) = synchronized(this) {
            runCatching { route(method, target.substringBefore('?'), headers["cookie"].orEmpty(), body, extraHeaders) }
                .getOrElse { 400 to error(it.message ?: "Bad request") }
        }
        val bytes = json.toString().toByteArray()
        val head = listOf("HTTP/1.1 $code ${if (code == 200) "OK" else "Error"}", "Content-Type: application/json",
            "Content-Length: ${bytes.size}", "Connection: close") + extraHeaders
        client.getOutputStream().write(head.joinToString("\r\n", postfix = "\r\n\r\n").toByteArray() + bytes)
    }

    private fun InputStream.line(): String {
        val out = ByteArrayOutputStream()
        while (true) {
            val byte = read()
            if (byte < 0 || byte == '\n'.code) break
            out.write(byte)
        }
        return out.toString(Charsets.UTF_8).trimEnd('\r')
    }

    private fun route(method: String, path: String, cookies: String, body: String, extraHeaders: MutableList<String>): Pair<Int, JSONObject> {
        val request = if (body.isBlank()) JSONObject() else JSONObject(body)
        if (path == "/api/login") {
            if (request.optString("username") != username || request.optString("password") != password) {
                return 401 to error("Invalid username or password.")
            }
            val session = UUID.randomUUID().toString()
            sessions += session
            extraHeaders += "Set-Cookie: calorie_ai_session=$session; Path=/; HttpOnly"
            return 200 to JSONObject().put("ok", true)
        }
        val cookie = cookies.split(';').map { it.trim() }
            .firstOrNull { it.startsWith("calorie_ai_session=") }?.substringAfter('=')
        if (cookie !in sessions) return 401 to error("Not signed in.")
        return 200 to when ("$method $path") {
            "GET /api/entries" -> entriesJson()
            "POST /api/entries" -> {
                entries[request.getString("id")] = request
                entriesJson()
            }
            "POST /api/entries/delete" -> {
                val ids = request.getJSONArray("ids")
                for (i in 0 until ids.length()) entries[ids.getString(i)]?.put("trashedAt", Instant.now().toString())
                entriesJson()
            }
            "POST /api/entries/restore" -> {
                entries[request.getString("id")]?.put("trashedAt", "")
                entriesJson()
            }
            "POST /api/entries/clear-trash" -> {
                entries.values.removeAll { it.optString("trashedAt").isNotBlank() }
                entriesJson()
            }
            "GET /api/settings" -> settings
            "POST /api/settings" -> {
                request.keys().forEach { key -> settings.put(key, request.get(key)) }
                settings
            }
            "GET /api/plans" -> plansJson()
            "POST /api/plans" -> {
                plans.removeAll { it.getString("id") == request.getString("id") }
                plans += request
                selectedPlanId = request.getString("id")
                plansJson()
            }
            "POST /api/plans/select" -> {
                selectedPlanId = request.getString("id")
                plansJson()
            }
            "POST /api/plans/delete" -> {
                plans.removeAll { it.getString("id") == request.getString("id") }
                if (plans.none { it.getString("id") == selectedPlanId }) selectedPlanId = plans.lastOrNull()?.getString("id").orEmpty()
                plansJson()
            }
            "POST /api/models" -> JSONObject().put(
                "models",
                JSONArray().put(JSONObject().put("id", "stub-vision").put("name", "Stub vision"))
                    .put(JSONObject().put("id", "stub-text").put("name", "Stub text")),
            )
            "POST /api/chat" -> {
                val content = StubModel.answer(request.getJSONObject("body"))
                JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("role", "assistant").put("content", content))))
            }
            else -> return 404 to error("No route for $path")
        }
    }

    private fun entriesJson(): JSONObject {
        val (trash, live) = entries.values.partition { it.optString("trashedAt").isNotBlank() }
        return JSONObject().put("entries", JSONArray(live)).put("trash", JSONArray(trash))
    }

    private fun plansJson() = JSONObject().put("plans", JSONArray(plans)).put("selectedPlanId", selectedPlanId)

    private fun error(message: String) = JSONObject().put("error", message)
}

fun main(args: Array<String>) {
    val server = StubServer(args.getOrElse(1) { "demo" }, args.getOrElse(2) { "secret" }, args.getOrElse(0) { "8080" }.toInt())
    println("Stub server listening on ${server.url}")
    Thread.currentThread().join()
}
