/*
 * Talks JSON over HTTP to a calorie-tracking server and turns its replies into app model objects.
 * Call order matters: login returns a session cookie, saveConfig stores it with the server URL in
 * both the config field and SharedPreferences, and only then do the data calls work, because each
 * one goes through request, which builds its URL and Cookie header from config. Calls that change
 * entries return the server's full entries and trash lists as a pair. disconnect resets config so
 * later calls carry no cookie.
 */
package com.lanrotor.calorieai.data

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class ApiRepository(private val prefs: SharedPreferences) {

    /**
     * Read from SharedPreferences once, at construction; afterwards only saveConfig and disconnect
     * change it, so prefs edited elsewhere are not picked up.
     */
    private var config: LocalConfig = loadConfig()

    fun localConfig(): LocalConfig = config
    val isConnected get() = config.isConnected

    /**
     * Leaves config untouched and sends no cookie; the caller must pass the returned cookie to
     * saveConfig before other calls succeed.
     */
    fun login(serverUrl: String, username: String, password: String): String {
        val base = serverUrl.trimEnd('/')
        val body = JSONObject().put("username", username).put("password", password).toString()
        val conn = openConn("$base/api/login", "POST", null).apply {
            doOutput = true
        }
        conn.outputStream.use { it.write(body.toByteArray()) }
        val code = conn.responseCode
        val text = conn.readStream(code)
        if (code !in 200..299) {
            // A JSON error body without an "error" key gives "Login failed"; a non-JSON body makes
            // the parse throw, so a 403 gives "Login failed (403)".
            val msg = runCatching { JSONObject(text).optString("error", "Login failed") }
                .getOrDefault("Login failed ($code)")
            throw IllegalStateException(msg)
        }
        // Keeps only the name=value part, e.g. "calorie_ai_session=abc; Path=/; HttpOnly" becomes
        // "calorie_ai_session=abc", which request later sends back as the Cookie header.
        val setCookie = conn.headerFields["Set-Cookie"]
            ?.firstOrNull { it.startsWith("calorie_ai_session=") }
        return setCookie?.substringBefore(';')?.trim()
            ?: throw IllegalStateException("No session cookie received from server")
    }

    fun saveConfig(serverUrl: String, cookie: String) {
        config = LocalConfig(serverUrl, cookie)
        // The in-memory config changes at once, while apply() writes the preferences in the
        // background.
        prefs.edit()
            .putString("server_url", serverUrl)
            .putString("session_cookie", cookie)
            .apply()
    }

    fun disconnect() {
        // An empty LocalConfig means request sends no Cookie header, because openConn skips blank
        // cookies.
        config = LocalConfig()
        prefs.edit().remove("server_url").remove("session_cookie").apply()
    }

    // ── Data fetch ────────────────────────────────────────────────────────────

    fun getAppState(): AppState {
        // The three required fetches run one after another; any failure, including
        // UnauthorizedException, aborts the whole state load.
        val entriesPayload = JSONObject(get("/api/entries"))
        val settings = parseSettings(JSONObject(get("/api/settings")))
        val plans = parsePlans(JSONObject(get("/api/plans")))
        // The model list is optional; any failure falls back to an empty list.
        val models = runCatching { parseModels(JSONObject(post("/api/models", "{}"))) }
            .getOrDefault(emptyList())
        // A missing "entries" or "trash" array becomes an empty list through parseEntries.
        return AppState(
            entries = parseEntries(entriesPayload.optJSONArray("entries")),
            trash = parseEntries(entriesPayload.optJSONArray("trash")),
            plans = plans,
            settings = settings,
            models = models
        )
    }

    /**
     * The server replies with the complete lists after the change, so callers replace their local
     * lists instead of patching them.
     */
    fun upsertEntry(entry: MealEntry): Pair<List<MealEntry>, List<MealEntry>> {
        val payload = post("/api/entries", entry.toJson().toString())
        val json = JSONObject(payload)
        return parseEntries(json.optJSONArray("entries")) to parseEntries(json.optJSONArray("trash"))
    }

    fun deleteEntries(ids: List<String>): Pair<List<MealEntry>, List<MealEntry>> {
        val body = JSONObject().put("ids", JSONArray(ids)).toString()
        val json = JSONObject(post("/api/entries/delete", body))
        return parseEntries(json.optJSONArray("entries")) to parseEntries(json.optJSONArray("trash"))
    }

    fun restoreEntry(id: String): Pair<List<MealEntry>, List<MealEntry>> {
        val json = JSONObject(post("/api/entries/restore", JSONObject().put("id", id).toString()))
        return parseEntries(json.optJSONArray("entries")) to parseEntries(json.optJSONArray("trash"))
    }

    fun getSettings(): ServerSettings = parseSettings(JSONObject(get("/api/settings")))

    fun saveSettings(settings: ServerSettings): ServerSettings {
        val body = JSONObject().apply {
            put("heightCm", settings.heightCm)
            put("weightKg", settings.weightKg)
            put("targetWeightKg", settings.targetWeightKg)
            put("calorieTarget", settings.calorieTarget)
            put("activityLevel", settings.activityLevel)
            put("pace", settings.pace)
        }.toString()
        return parseSettings(JSONObject(post("/api/settings", body)))
    }

    fun getPlans(): PlansState = parsePlans(JSONObject(get("/api/plans")))

    fun savePlan(plan: Plan): PlansState {
        val body = JSONObject().apply {
            put("id", plan.id)
            put("title", plan.title)
            put("version", plan.version)
            put("content", plan.content)
            put("createdAt", plan.createdAt)
            put("previousPlanId", plan.previousPlanId)
        }.toString()
        return parsePlans(JSONObject(post("/api/plans", body)))
    }

    fun selectPlan(id: String): PlansState {
        return parsePlans(JSONObject(post("/api/plans/select", JSONObject().put("id", id).toString())))
    }

    fun deletePlan(id: String): PlansState {
        return parsePlans(JSONObject(post("/api/plans/delete", JSONObject().put("id", id).toString())))
    }

    /**
     * The request is wrapped under a "body" key, and the reply must hold
     * choices[0].message.content; if any part is missing, org.json throws JSONException.
     */
    fun chat(body: JSONObject): String {
        val payload = JSONObject(post("/api/chat", JSONObject().put("body", body).toString()))
        return payload.getJSONArray("choices")
            .getJSONObject(0)
            .getJSONObject("message")
            .getString("content")
            .trim()
    }

    // ── HTTP helpers ──────────────────────────────────────────────────────────

    private fun get(path: String) = request(path, null, "GET")
    private fun post(path: String, body: String) = request(path, body, "POST")

    private fun request(path: String, body: String?, method: String): String {
        // Uses whatever config holds at call time; an empty serverUrl yields a relative URL that
        // URL() rejects.
        val conn = openConn("${config.serverUrl.trimEnd('/')}$path", method, config.sessionCookie)
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
        // Checked before the body is read so callers can tell an expired session apart from other
        // HTTP errors.
        if (code == 401) throw UnauthorizedException()
        val text = conn.readStream(code)
        // Other non-2xx codes put the raw response text into the exception message.
        if (code !in 200..299) throw IllegalStateException("HTTP $code: $text")
        return text
    }

    private fun openConn(url: String, method: String, cookie: String?): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Allows 20 seconds to connect and 90 seconds to wait for a reply.
            connectTimeout = 20_000
            readTimeout = 90_000
            setRequestProperty("Content-Type", "application/json")
            // Blank or null cookies send no Cookie header at all.
            if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
        }

    private fun loadConfig(): LocalConfig {
        // Missing keys come back as empty strings, so a fresh install starts with an empty URL and
        // cookie.
        val url = prefs.getString("server_url", "") ?: ""
        val cookie = prefs.getString("session_cookie", "") ?: ""
        return LocalConfig(url, cookie)
    }

    // ── Parsers ───────────────────────────────────────────────────────────────

    private fun parseEntries(arr: JSONArray?): List<MealEntry> {
        // A null array counts as length 0 and gives an empty list; elements that are not objects
        // are skipped.
        return (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            arr?.optJSONObject(i)?.toMealEntry()
        }
    }

    fun clearTrash(): Pair<List<MealEntry>, List<MealEntry>> {
        val json = JSONObject(post("/api/entries/clear-trash", "{}"))
        return parseEntries(json.optJSONArray("entries")) to parseEntries(json.optJSONArray("trash"))
    }

    /**
     * Every numeric profile field stays a string; a missing key gives "".
     */
    private fun parseSettings(json: JSONObject) = ServerSettings(
        visionModel = json.optString("visionModel"),
        taskModel = json.optString("taskModel"),
        heightCm = json.optString("heightCm"),
        weightKg = json.optString("weightKg"),
        targetWeightKg = json.optString("targetWeightKg"),
        calorieTarget = json.optString("calorieTarget"),
        activityLevel = json.optString("activityLevel", "Moderate").ifBlank { "Moderate" },
        pace = json.optString("pace", "Steady").ifBlank { "Steady" }
    )

    private fun parsePlans(json: JSONObject): PlansState {
        val arr = json.optJSONArray("plans") ?: JSONArray()
        // Entries that are not JSON objects are dropped; a plan without a version gets version 1.
        val plans = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { obj ->
                Plan(
                    id = obj.optString("id"),
                    title = obj.optString("title", "Plan"),
                    version = obj.optInt("version", 1),
                    content = obj.optString("content"),
                    createdAt = obj.optString("createdAt"),
                    previousPlanId = obj.optString("previousPlanId")
                )
            }
        }
        // With no selectedPlanId the first plan is selected, or "" when the list is empty.
        val selected = json.optString("selectedPlanId").ifBlank { plans.firstOrNull()?.id ?: "" }
        return PlansState(plans, selected)
    }

    private fun parseModels(json: JSONObject): List<ModelOption> {
        val arr = json.optJSONArray("models") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { ModelOption(it.optString("id"), it.optString("name", it.optString("id"))) }
        }
    }
}
