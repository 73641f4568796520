/*
 * Answers every route from in-memory state that tests can seed beforehand and read afterwards to
 * see what the app sent. Most routes accept a request only when its bearer token is in tokens and
 * deleted is false; admin routes also need admin. The relay and prompt routes reach AgsHostServer
 * instances registered in hosts.
 */
package stubs

// Stand-in for the AGS account server (AGSAuthConfig.serverURL): sign-in for one local user, answered
// at once where the browser would show a page, with the PKCE check on the token exchange, and the
// api/app endpoints that the app calls, kept in memory. The account is out of days: its package of
// 30 days started 40 days ago, so /me reports can_use_app true and days_ok false. An admin (admin = true) also
// gets the usage report and the Zalo relay: two threads whose messages it keeps, adding what the app sends. Feedback
// (api/app/diag), its pictures included, is kept and listed back.
// Its online machines are listed at api/app/devices and reached through the cloud relay api/app/host/{device}.
// The notices it hands the app (api/app/lenh) are kept in lenh, until the app acks them (api/app/lenh/nhan, kept in
// lenhNhan); a token it does not know is answered as revoked there.
// Its key-value store (api/app/kv: icons in ags-icons, the avatars of projects and conversations in ags-avatar) is
// kept in kv.

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class AccountServer : StandIn() {
    private val day = 86_400L
    private val startTs = System.currentTimeMillis() / 1000 - 40 * day
    val email = "hocvien@example.com"
    /** The account's days: each change, newest last (ly_do = reason). */
    val ledger = mutableListOf(JSONObject().put("id", 1).put("delta", 30).put("ly_do", "Đăng ký gói")
        .put("days_before", 0).put("days_after", 30).put("created_ts", startTs))
    /** Codes handed out by the authorize step: code → (code_challenge, redirect_uri, client_id). */
    private val codes = HashMap<String, List<String>>()
    /** Access tokens in force; a token not here gets 401. */
    val tokens = HashSet<String>()
    var deleted = false
    var admin = false
    private var zaloIds = 0L
    /** Zalo threads (thread_id, type, name) and their messages, oldest first. */
    val zaloThreads = listOf(
        JSONObject().put("thread_id", "g1").put("type", "group").put("name", "Nhóm AGS"),
        JSONObject().put("thread_id", "u1").put("type", "user").put("name", "Lan"),
    )
    val zaloMessages = mapOf(
        "g1" to mutableListOf(zaloMessage("Chào cả nhóm", "in", "Lan", 200_000), zaloMessage("Xem https://ags.site.example nhé", "in", "Minh", null)),
        "u1" to mutableListOf(zaloMessage("Cảm ơn anh", "in", "Lan", null)),
    )
    private fun zaloMessage(text: String, direction: String, sender: String, paid: Long?, kind: String = "text",
                            media: JSONObject? = null): JSONObject = (++zaloIds).let { id ->
        JSONObject().put("id", id).put("msg_id", "m$id").put("kind", kind).put("text", text).put("direction", direction)
            .put("sender", sender).put("sender_uid", sender.lowercase()).put("paid_vnd", paid ?: JSONObject.NULL)
            .put("media", media ?: JSONObject.NULL)
    }
    /** The account's machines that are online: device id → the host stand-in that runs on it. */
    val hosts = linkedMapOf<String, AgsHostServer>()
    /** The app's settings kept for the account (pinned conversations live in modules.__pin). */
    @Volatile var appSettings: JSONObject = JSONObject().put("modules", JSONObject()).put("updated_at", 1)
    /** The project tree of each machine (device id → tree), with its version. */
    private val trees = HashMap<String, Pair<JSONObject, Int>>()

    private val days get() = ledger.sumOf { it.getInt("delta") }
    private val daysLeft get() = days - ((System.currentTimeMillis() / 1000 - startTs) / day).toInt()

    fun me(): JSONObject = JSONObject().put("id", "1").put("name", "Học viên").put("email", email)
        .put("roles", JSONArray(if (admin) listOf("admin") else emptyList())).put("can_use_app", true).put("days_ok", daysLeft > 0)
        .put("package", JSONObject().put("package", "AGS").put("days", days).put("days_left", daysLeft)
            .put("days_ok", daysLeft > 0).put("start_ts", startTs))

    private fun hostOf(call: Call) = hosts[call.header("X-Device-Id").orEmpty()]
    private fun signedIn(call: Call) = !deleted && call.bearer.orEmpty() in tokens
    private fun asAdmin(call: Call, answer: () -> MockResponse): MockResponse =
        if (!signedIn(call)) errorJson(401, "unauthorized") else if (!admin) errorJson(403, "forbidden") else answer()

    init {
        // The browser step: no page, the code for the local user goes straight back to the app's link.
        route("GET", "app/authorize") { c ->
            val redirect = c.query("redirect_uri").orEmpty()
            val challenge = c.query("code_challenge").orEmpty()
            if (c.query("response_type") != "code" || c.query("code_challenge_method") != "S256" ||
                redirect.isEmpty() || challenge.isEmpty()) return@route errorJson(400, "invalid_request")
            val code = UUID.randomUUID().toString()
            codes[code] = listOf(challenge, redirect, c.query("client_id").orEmpty())
            val state = URLEncoder.encode(c.query("state").orEmpty(), "UTF-8")
            MockResponse().setResponseCode(302).setHeader("Location", "$redirect?code=$code&state=$state")
        }
        route("POST", "api/app/token") { c ->
            val b = c.json()
            val (challenge, redirect, client) = codes.remove(b.optString("code")) ?: return@route errorJson(400, "invalid_grant")
            val digest = MessageDigest.getInstance("SHA-256").digest(b.optString("code_verifier").toByteArray())
            if (b.optString("grant_type") != "authorization_code" || b.optString("redirect_uri") != redirect ||
                b.optString("client_id") != client ||
                Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != challenge
            ) return@route errorJson(400, "invalid_grant")
            val token = UUID.randomUUID().toString()
            tokens += token
            json(JSONObject().put("access_token", token).put("token_type", "Bearer").put("user", me()))
        }
        route("GET", "api/app/me") { c -> if (signedIn(c)) json(me()) else errorJson(401, "unauthorized") }
        route("GET", "api/app/days/ledger") { c ->
            if (!signedIn(c)) return@route errorJson(401, "unauthorized")
            val before = c.query("before_ts")?.toLongOrNull() ?: Long.MAX_VALUE
            val items = ledger.filter { it.getLong("created_ts") < before }.reversed()
                .take(c.query("limit")?.toIntOrNull() ?: 50)
            json(JSONObject().put("days_left", daysLeft).put("days", days).put("items", JSONArray(items)))
        }
        route("GET", "api/app/devices") { c ->
            if (!signedIn(c)) return@route errorJson(401, "unauthorized")
            json(JSONObject().put("devices", JSONArray(hosts.map { (id, h) -> JSONObject().put("id", id).put("name", id).put("online", true)
                .put("endpoints", JSONArray().put(JSONObject().put("url", h.url))) })))
        }
        // The cloud relay: api/app/host/{device}/{path} is {path} on that machine's host.
        route("GET", "api/app/host/([^/]+)/(.*)") { c ->
            if (!signedIn(c)) return@route errorJson(401, "unauthorized")
            val host = hosts[c.params[0]] ?: return@route errorJson(404, "Máy không trực tuyến")
            val query = c.request.requestUrl?.encodedQuery?.let { "?$it" }.orEmpty()
            OkHttpClient().newCall(Request.Builder().url("${host.url}/${c.params[1]}$query").build()).execute().use {
                MockResponse().setResponseCode(it.code).setHeader("Content-Type", it.header("Content-Type").orEmpty())
                    .setBody(it.body?.string().orEmpty())
            }
        }
        route("GET", "api/app/settings") { c -> if (signedIn(c)) json(appSettings) else errorJson(401, "unauthorized") }
        route("PUT", "api/app/settings") { c ->
            if (!signedIn(c)) return@route errorJson(401, "unauthorized")
            val version = appSettings.optLong("updated_at")
            if (c.json().optLong("base_version", version) != version) return@route json(JSONObject().put("settings", appSettings), 409)
            appSettings = c.json().apply { remove("base_version") }.put("updated_at", version + 1)
            json(appSettings)
        }
        route("GET", "api/app/project-tree") { c ->
            val t = trees[c.query("device_id").orEmpty()]
            json(JSONObject().put("ok", true).put("found", t != null).put("tree", t?.first ?: JSONObject.NULL).put("version", t?.second ?: 0))
        }
        route("PUT", "api/app/project-tree") { c ->
            val b = c.json()
            val v = (trees[b.optString("device_id")]?.second ?: 0) + 1
            trees[b.optString("device_id")] = b.getJSONObject("tree") to v
            json(JSONObject().put("ok", true).put("version", v))
        }
        route("POST", "api/app/me/delete-account") { c ->
            if (!signedIn(c)) return@route errorJson(401, "unauthorized")
            if (!c.json().optString("confirm").equals(email, ignoreCase = true))
                return@route errorJson(400, "Email xác nhận không khớp với tài khoản.")
            deleted = true
            tokens.clear()
            json(JSONObject().put("ok", true))
        }
        // Prompt history of the machine named by X-Device-Id: the prompts its host has been sent.
        route("GET", "api/app/prompts") { c -> signedInOr401(c) { hostOf(c)?.let { h -> synchronized(h) { json(h.promptPage(c)) } } ?: errorJson(404, "Máy không trực tuyến") } }
        route("PUT", "api/app/prompts/(\\d+)/fav") { c -> signedInOr401(c) { hostOf(c)?.let { h -> synchronized(h) { h.setPromptFav(c) } } ?: errorJson(404, "Máy không trực tuyến") } }
        zaloRoutes()
        quickNoteRoutes()
        healthRoutes()
        diagRoutes()
        kvRoutes()
        route("GET", "api/app/lenh") { c ->
            if (!signedIn(c)) errorJson(401, "token_revoked") else json(JSONObject().put("lenh", JSONArray(lenh)))
        }
        route("POST", "api/app/lenh/nhan") { c ->
            if (!signedIn(c)) return@route errorJson(401, "token_revoked")
            val b = c.json().also { lenhNhan += it }
            lenh.removeAll { it.optInt("id") == b.optInt("id") }
            json(JSONObject().put("ok", true))
        }
    }

    /** Notices for the app (api/app/lenh): {id, loai, noi_dung}. */
    val lenh = mutableListOf<JSONObject>()
    /** The acks of notices (api/app/lenh/nhan): {id, trang_thai, ghi_chu}; an acked notice leaves lenh. */
    val lenhNhan = mutableListOf<JSONObject>()

    /** Quick notes, newest first: {id, text, blocks, pinned}; their media files by file id. */
    val notes = mutableListOf<JSONObject>()
    val media = HashMap<String, ByteArray>()
    /** View queue items of conversations: {id, kind, args{path…}, created_at, seen_at}. */
    val uiqueue = mutableListOf<JSONObject>()
    /** Health snapshots sent (gunzipped), the profile, and the days the history answers with. */
    val snapshots = mutableListOf<JSONObject>()
    var profile = JSONObject()
    private var noteIds = 0L

    private fun signedInOr401(c: Call, answer: () -> MockResponse) = if (signedIn(c)) answer() else errorJson(401, "unauthorized")

    private fun quickNoteRoutes() {
        route("GET", "api/app/quicknote") { c ->
            signedInOr401(c) {
                val before = c.query("before")?.toLongOrNull() ?: Long.MAX_VALUE
                val page = notes.filter { it.getLong("id") < before }.take(c.query("limit")?.toIntOrNull() ?: 30)
                val more = notes.any { it.getLong("id") < (page.lastOrNull()?.getLong("id") ?: 0) }
                json(JSONObject().put("notes", JSONArray(page)).put("next_before", if (more) page.last().getLong("id") else 0))
            }
        }
        route("POST", "api/app/quicknote") { c ->
            signedInOr401(c) {
                val b = c.json()
                val n = JSONObject().put("id", ++noteIds).put("pinned", false)
                    .put("text", b.optString("text")).put("blocks", b.optJSONArray("blocks") ?: JSONArray())
                notes.add(0, n); json(n)
            }
        }
        route("PUT", "api/app/quicknote/(\\d+)") { c ->
            signedInOr401(c) {
                val n = notes.firstOrNull { it.getLong("id") == c.params[0].toLong() } ?: return@signedInOr401 errorJson(404, "Không có ghi chú")
                val b = c.json()
                if (b.has("blocks")) n.put("blocks", b.getJSONArray("blocks")) else n.put("text", b.optString("text"))
                json(n)
            }
        }
        route("PUT", "api/app/quicknote/(\\d+)/blocks/(\\d+)") { c ->
            signedInOr401(c) {
                val n = notes.firstOrNull { it.getLong("id") == c.params[0].toLong() } ?: return@signedInOr401 errorJson(404, "Không có ghi chú")
                n.getJSONArray("blocks").optJSONObject(c.id(1))?.put("transcript", c.json().optString("transcript"))
                    ?: return@signedInOr401 errorJson(404, "Không có khối")
                json(n)
            }
        }
        route("DELETE", "api/app/quicknote/(\\d+)") { c ->
            signedInOr401(c) {
                if (notes.removeAll { it.getLong("id") == c.params[0].toLong() }) json(JSONObject().put("ok", true))
                else errorJson(404, "Không có ghi chú")
            }
        }
        route("POST", "api/app/quicknote/pin") { c -> pin(c, true) }
        route("DELETE", "api/app/quicknote/pin") { c -> pin(c, false) }
        // One multipart "file" part; its kind comes from the file name's extension.
        route("POST", "api/app/quicknote/media") { c ->
            signedInOr401(c) {
                val boundary = c.header("Content-Type").orEmpty().substringAfter("boundary=")
                MultipartReader(Buffer().write(c.bytes), boundary).use { r ->
                    val part = r.nextPart() ?: return@signedInOr401 errorJson(400, "Thiếu tệp")
                    val name = Regex("filename=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1).orEmpty()
                    val id = "f${media.size + 1}"; media[id] = part.body.readByteArray()
                    val kind = when (name.substringAfterLast('.').lowercase()) { "jpg", "jpeg", "png", "webp" -> "image"; "mp4", "mov" -> "video"; else -> "audio" }
                    json(JSONObject().put("file_id", id).put("kind", kind))
                }
            }
        }
        route("GET", "api/app/quicknote/media/([^/]+)") { c ->
            signedInOr401(c) { media[c.params[0]]?.let { MockResponse().setBody(Buffer().write(it)) } ?: errorJson(404, "Không có tệp") }
        }
        route("GET", "api/app/uiqueue") { c ->
            signedInOr401(c) {
                val before = c.query("before_id")?.toLongOrNull() ?: Long.MAX_VALUE
                val items = uiqueue.filter { it.optString("conv") == c.query("conv") && it.getLong("id") < before }.sortedByDescending { it.getLong("id") }
                val page = items.take(c.query("limit")?.toIntOrNull() ?: 50)
                json(JSONObject().put("items", JSONArray(page)).put("has_more", items.size > page.size)
                    .put("next_before_id", page.lastOrNull()?.getLong("id") ?: 0))
            }
        }
        route("POST", "api/app/uiqueue/seen") { c ->
            signedInOr401(c) {
                val b = c.json()
                uiqueue.filter { it.optString("conv") == b.optString("conv") && it.getJSONObject("args").optString("path") == b.optString("path") }
                    .forEach { it.put("seen_at", System.currentTimeMillis() / 1000.0) }
                json(JSONObject().put("ok", true))
            }
        }
    }

    private fun pin(c: Call, on: Boolean) = signedInOr401(c) {
        notes.firstOrNull { it.getLong("id") == c.json().optLong("id") }?.let { it.put("pinned", on); json(JSONObject().put("ok", true)) }
            ?: errorJson(404, "Không có ghi chú")
    }

    /** Steps over the day's minutes (capped at 250 a minute), as the server's reply counts them. */
    private fun steps(arr: JSONArray?) = (0 until (arr?.length() ?: 0)).sumOf { minOf(250, arr!!.getJSONObject(it).optInt("v")) }

    private fun healthRoutes() {
        route("POST", "api/app/health/snapshot") { c ->
            signedInOr401(c) {
                val snap = JSONObject(String(java.util.zip.GZIPInputStream(c.bytes.inputStream()).readBytes()))
                snapshots += snap
                val n = maxOf(steps(snap.optJSONArray("phone_steps")), steps(snap.optJSONArray("health_steps")))
                json(JSONObject().put("ok", true).put("health_day", snap.optString("day")).put("steps", n)
                    .put("brisk_minutes", 0).put("sit_minutes", 0).put("heart_percent", minOf(100, n / 80))
                    .put("step_goal", 8000).put("brisk_goal", 30).put("sha256", "").put("match_code", "").put("rescue_code", ""))
            }
        }
        // Rank among the days sent: this account is the only racer, so rank 1 of 1 when Đua top is on.
        route("GET", "api/app/health/rank") { c ->
            signedInOr401(c) {
                val day = snapshots.filter { it.optString("day") == c.query("day") }
                val top = day.maxOfOrNull { maxOf(steps(it.optJSONArray("phone_steps")), steps(it.optJSONArray("health_steps"))) } ?: 0
                val racing = profile.optBoolean("dua_top")
                json(JSONObject().put("ok", true).put("dua_top", racing).put("rank", if (racing && day.isNotEmpty()) 1 else 0)
                    .put("total", if (day.isNotEmpty()) 1 else 0).put("top1_buoc", top))
            }
        }
        route("GET", "api/app/health/days") { c ->
            signedInOr401(c) {
                val days = snapshots.groupBy { it.optString("day") }.map { (d, l) ->
                    JSONObject().put("date", d).put("steps", l.maxOf { maxOf(steps(it.optJSONArray("phone_steps")), steps(it.optJSONArray("health_steps"))) })
                        .put("brisk_minutes", 0).put("heart_percent", 0)
                }
                json(JSONObject().put("ok", true).put("days", JSONArray(days.sortedByDescending { it.getString("date") })))
            }
        }
        route("GET", "api/app/health/profile") { c -> signedInOr401(c) { json(JSONObject().put("ok", true).put("profile", profile)) } }
        route("PUT", "api/app/health/profile") { c -> signedInOr401(c) { profile = c.json(); json(JSONObject().put("ok", true)) } }
    }

    /** Feedback the app sent (api/app/diag), newest last. */
    val diagLogs = mutableListOf<JSONObject>()

    private fun diagRoutes() {
        route("POST", "api/app/diag") { c ->
            if (!signedIn(c)) return@route errorJson(401, "unauthorized")
            val b = c.json()
            val anh = b.optJSONArray("anh") ?: JSONArray()
            val log = JSONObject().put("id", diagLogs.size + 1).put("code", "YK-${diagLogs.size + 1}")
                .put("at", java.time.Instant.now().toString()).put("note", b.optString("note"))
                .put("build", b.optString("build")).put("so_anh", anh.length()).put("anh", anh)
                .put("loai", b.optString("loai")).put("text", b.optString("text"))
            diagLogs += log
            json(JSONObject().put("ok", true).put("code", log.getString("code")))
        }
        route("GET", "api/app/diag/mine") { c ->
            if (!signedIn(c)) return@route errorJson(401, "unauthorized")
            json(JSONObject().put("ok", true).put("logs", JSONArray(diagLogs.reversed().take(c.query("limit")?.toIntOrNull() ?: 30))))
        }
    }

    /** The key-value store: namespace → key → value, in the order set. */
    val kv = HashMap<String, LinkedHashMap<String, String>>()

    private fun kvRoutes() {
        route("GET", "api/app/kv/getall") { c ->
            signedInOr401(c) {
                json(JSONObject().put("ok", true).put("items", JSONArray(kv[c.query("ns")].orEmpty().map { (k, v) ->
                    JSONObject().put("key", k).put("value", v) })))
            }
        }
        route("POST", "api/app/kv/set") { c ->
            signedInOr401(c) {
                val b = c.json()
                kv.getOrPut(b.optString("ns")) { linkedMapOf() }[b.optString("key")] = b.optString("value")
                json(JSONObject().put("ok", true))
            }
        }
        route("DELETE", "api/app/kv/del") { c ->
            signedInOr401(c) { kv[c.query("ns")]?.remove(c.query("key")); json(JSONObject().put("ok", true)) }
        }
    }

    private fun zaloRoutes() {
        route("GET", "api/app/usage-report") { c -> asAdmin(c) { json(JSONObject().put("items", JSONArray())) } }
        route("GET", "api/app/admin/zalo/threads") { c ->
            asAdmin(c) {
                json(JSONObject().put("threads", JSONArray(zaloThreads.map {
                    JSONObject(it.toString()).put("last", zaloMessages.getValue(it.getString("thread_id")).last())
                })))
            }
        }
        route("GET", "api/app/admin/zalo/messages") { c ->
            asAdmin(c) {
                zaloMessages[c.query("thread_id")]?.let { json(JSONObject().put("messages", JSONArray(it))) }
                    ?: errorJson(404, "Không có cuộc trò chuyện này")
            }
        }
        route("POST", "api/app/admin/zalo/send") { c ->
            asAdmin(c) {
                val b = c.json()
                val msgs = zaloMessages[b.optString("thread_id")] ?: return@asAdmin errorJson(404, "Không có cuộc trò chuyện này")
                msgs += zaloMessage(b.optString("message"), "out", "AGS", null).put("quote_msg_id", b.opt("quote_msg_id"))
                json(JSONObject().put("ok", true))
            }
        }
        // Multipart: thread_id, type, message (optional) and one "file" part for each file.
        route("POST", "api/app/admin/zalo/send-file") { c ->
            asAdmin(c) {
                val boundary = c.header("Content-Type").orEmpty().substringAfter("boundary=")
                val fields = HashMap<String, String>()
                val files = mutableListOf<JSONObject>()
                MultipartReader(Buffer().write(c.bytes), boundary).use { r ->
                    while (true) {
                        val part = r.nextPart() ?: break
                        val disposition = part.headers["Content-Disposition"].orEmpty()
                        val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                        val bytes = part.body.readByteArray()
                        val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                        if (fileName == null) fields[name] = String(bytes)
                        else files += JSONObject().put("name", fileName).put("size", bytes.size).put("url", "$url/zalo/$fileName")
                    }
                }
                val msgs = zaloMessages[fields["thread_id"]] ?: return@asAdmin errorJson(404, "Không có cuộc trò chuyện này")
                files.forEach { msgs += zaloMessage(fields["message"].orEmpty(), "out", "AGS", null, "file", it) }
                json(JSONObject().put("ok", true))
            }
        }
    }

    /** Points the app at this server through AGSAuthConfig's preferences. */
    fun pointApp(ctx: Context) {
        ctx.getSharedPreferences("ags.auth", Context.MODE_PRIVATE).edit()
            .putString(AGSAuthConfig.SERVER_URL_KEY, url).commit()
    }
}
