package com.selvalio.ags.net

import android.content.Context

import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.AgentOption
import com.selvalio.ags.data.AgentServerStore
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ConversationsWrap
import com.selvalio.ags.data.ProjectsWrap
import com.selvalio.ags.ui.agent.AgsCodeLog
import com.selvalio.ags.ui.agent.AgsCodeState
import com.selvalio.ags.ui.agent.AgsCodeTask
import com.selvalio.ags.util.str

import java.io.File
import java.io.FileOutputStream
import java.net.URI

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * REST client trỏ tới máy host của 1 [ConvTarget] cụ thể — cloud-relay hoặc
 * địa chỉ trực tiếp. Session cung cấp OkHttpClient + bearer token; URL base
 * cấp theo target. Mọi path truyền vào không có leading slash,
 * e.g. `api/conversations`.
 *
 * Target là `ConvTarget.Gate`: request tự đính cookie cổng đã cache cho host;
 * nếu bị redirect về `__gate` (phiên hết hạn) thì mở lại cổng qua
 * [GateAuth.ensureOpen] rồi retry 1 lần.
 */
class HostClient(private val appContext: Context, private val session: AGSSession, private val target: ConvTarget) {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Key cache của target. */
    val cacheKey: String get() = target.cacheKey

    private fun restUrl(path: String): String {
        val p = path.trimStart('/')
        return when (target) {
            is ConvTarget.Cloud -> "${AGSAuthConfig.serverURL(appContext).trimEnd('/')}/api/app/host/${target.deviceId}/$p"
            is ConvTarget.Direct -> "${target.baseUrl.trimEnd('/')}/$p"
            is ConvTarget.Token -> "${target.baseUrl.trimEnd('/')}/$p"
            is ConvTarget.Gate -> "${target.baseUrl.trimEnd('/')}/$p"
        }
    }

    /** Đính bearer + device khi host được tin cậy. */
    private fun authorize(b: okhttp3.Request.Builder) {
        val device = DeviceId.current(appContext)
        when (target) {
            is ConvTarget.Cloud -> putAuth(b, device)
            // Chỉ gửi khi chính sách host cho phép URL này.
            is ConvTarget.Token -> if (AuthHostPolicy.allowsUrl(target.baseUrl, AGSAuthConfig.serverURL(appContext))) {
                putAuth(b, device)
            }
            is ConvTarget.Direct -> {
                val base = target.baseUrl
                val host = runCatching { URI(base).host }.getOrNull() ?: ""
                if (isPrivateOrTailscale(host)) putAuth(b, device)
            }
            is ConvTarget.Gate -> {
                val base = target.baseUrl
                val host = runCatching { URI(base).host }.getOrNull() ?: ""
                if (isPrivateOrTailscale(host)) putAuth(b, device)
            }
        }
    }

    private fun putAuth(b: okhttp3.Request.Builder, device: String) {
        session.bearerToken()?.let { b.header("Authorization", "Bearer $it") }
        b.header("X-Device-Id", device)
    }

    // Cờ chống đệ quy khi retry sau re-login gate (1 lần là đủ).
    private var retriedGate = false

    /** Trả body. Throw HostException nếu HTTP lỗi hoặc body là HTML. */
    private fun request(method: String, path: String, bodyJson: String? = null, readTimeoutSec: Int = 0): String =
        checked(requestRaw(method, path, bodyJson, readTimeoutSec))

    /** Như [request] nhưng trả (mã HTTP, body thô), không ném khi HTTP lỗi. */
    fun requestRaw(method: String, path: String, bodyJson: String? = null, readTimeoutSec: Int = 0): Pair<Int, String> =
        if (method == "GET") call(method, path, null, readTimeoutSec)
        else call(method, path, (bodyJson ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()),
            readTimeoutSec, mapOf("Content-Type" to "application/json"))

    private fun call(method: String, path: String, body: okhttp3.RequestBody?, readTimeoutSec: Int,
                     headers: Map<String, String> = emptyMap()): Pair<Int, String> {
        val url = restUrl(path)
        val b = okhttp3.Request.Builder().url(url)
        authorize(b)
        if (body == null) { b.header("Cache-Control", "no-cache"); b.get() }
        else b.method(method, body)
        headers.forEach { (k, v) -> b.header(k, v) }
        // Gate-mode: đính cookie gate đã cache cho host.
        val gate = target as? ConvTarget.Gate
        gate?.let { GateAuth.cookieHeader(appContext, it.baseUrl)?.let { c -> b.header("Cookie", c) } }
        // followRedirects=false CHỈ cho gate-mode để phát hiện redirect về cổng
        // `__gate` (dấu hiệu phiên hết hạn).
        var v = session.http.client
        if (gate != null) v = v.newBuilder().followRedirects(false).followSslRedirects(false).build()
        // Endpoint chạy lâu: read-timeout riêng, tắt callTimeout.
        if (readTimeoutSec > 0) {
            v = v.newBuilder()
                .readTimeout(readTimeoutSec.toLong(), java.util.concurrent.TimeUnit.SECONDS)
                .callTimeout(0, java.util.concurrent.TimeUnit.SECONDS)
                .build()
        }
        v.newCall(b.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // Phiên gate hết hạn → mở lại cổng rồi retry 1 lần.
            if (gate != null && (r.code in 300..399) && (r.header("Location") ?: "").contains("__gate")) {
                val server = AgentServerStore(appContext).servers.value
                    .firstOrNull { it.url.trimEnd('/') == gate.baseUrl.trimEnd('/') }
                if (server != null && !retriedGate && GateAuth.ensureOpen(appContext, server)) {
                    retriedGate = true
                    try { return call(method, path, body, readTimeoutSec, headers) } finally { retriedGate = false }
                }
                throw HostException("Phiên đăng nhập cổng đã hết hạn.")
            }
            return r.code to text
        }
    }

    private fun checked(res: Pair<Int, String>): String {
        val (code, text) = res
        if (code !in 200..299) {
            val msg = runCatching { json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.contentOrNull }.getOrNull()
            throw HostException(msg ?: "HTTP $code", code)
        }
        // Body HTML (vd landing page) thay vì JSON → báo lỗi mã CODE_HTML.
        if (text.trimStart().startsWith("<")) {
            throw HostException("", HostException.CODE_HTML)
        }
        return text
    }

    /** GET path rồi ghi bytes vào [dest]. */
    fun download(path: String, dest: File) {
        FileOutputStream(dest).use { it.write(bytes(path)) }
    }

    fun postJson(path: String, bodyJson: String): String = request("POST", path, bodyJson)

    /** Trả bytes raw của 1 GET path (vd `api/voice/file/…`). */
    fun bytes(path: String): ByteArray {
        val b = okhttp3.Request.Builder().url(restUrl(path)).get()
        authorize(b)
        (target as? ConvTarget.Gate)?.let { GateAuth.cookieHeader(appContext, it.baseUrl)?.let { c -> b.header("Cookie", c) } }
        val v = session.http.client.newBuilder().readTimeout(120, java.util.concurrent.TimeUnit.SECONDS).build()
        v.newCall(b.build()).execute().use { r ->
            if (!r.isSuccessful) throw HostException("HTTP ${r.code}", r.code)
            return r.body?.bytes() ?: throw HostException("")
        }
    }

    fun projects(): List<AGSProject> = json.decodeFromString<ProjectsWrap>(request("GET", "api/projects")).projects.orEmpty()

    fun conversations(projectId: Int): List<AGSConversation> =
        json.decodeFromString<ConversationsWrap>(request("GET", "api/conversations?project=$projectId")).conversations.orEmpty()

    /**
     * Các hội thoại ĐANG CHẠY trên host, đọc từ JSON thô; bỏ qua dòng
     * không có id hợp lệ.
     */
    fun runningList(): List<RunningConv> {
        val arr = JSONObject(request("GET", "api/conversations/running")).optJSONArray("conversations") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optInt("id", -1).takeIf { it >= 0 } ?: return@mapNotNull null
            RunningConv(
                id = id,
                title = o.str("title").takeIf { it.isNotEmpty() },
                projectId = if (o.has("project_id") && !o.isNull("project_id")) o.optInt("project_id") else null,
                projectName = o.str("project_name").takeIf { it.isNotEmpty() },
                agentId = o.str("agent_id").takeIf { it.isNotEmpty() },
            )
        }
    }

    /** 1 hội thoại đang chạy trên host (xem [runningList]). */
    data class RunningConv(val id: Int, val title: String?, val projectId: Int?, val projectName: String?, val agentId: String?)

    /** ID các hội thoại đang chạy trên host. */
    fun runningIds(): Set<Int> {
        val arr = json.decodeFromString<ConversationsWrap>(request("GET", "api/conversations/running"))
        return arr.conversations.orEmpty().map { it.id }.toSet()
    }

    fun createProject(name: String): AGSProject =
        json.decodeFromString<AGSProject>(request("POST", "api/projects", "{\"name\":${jsonQuote(name)}}"))

    fun createConv(projectId: Int, agentId: String, title: String, start: Boolean = true): AGSConversation =
        json.decodeFromString<AGSConversation>(request("POST", "api/conversations",
            "{\"project_id\":$projectId,\"agent_id\":${jsonQuote(agentId)},\"title\":${jsonQuote(title)},\"start\":$start}"))

    // MARK: – Cài đặt host (blob /api/settings + lớp modules.__affix)

    /** Blob cài đặt host ĐẦY ĐỦ — đọc rồi ghi lại NGUYÊN ĐỐI TƯỢNG. Thiếu
     * `modules` thì throw, để không ghi đè nhầm cả blob. */
    fun settingsBlob(): JSONObject =
        JSONObject(request("GET", "api/settings")).also { s ->
            if (s.optJSONObject("modules") == null) throw HostException("")
        }

    private fun JSONObject.sub(k: String): JSONObject = optJSONObject(k) ?: JSONObject().also { put(k, it) }

    /** Tiền tố/hậu tố và cờ nén của 1 project/hội thoại (modules.__affix). */
    data class Affix(val prefix: String = "", val prefixOn: Boolean = false,
        val suffix: String = "", val suffixOn: Boolean = false,
        val tokenCutting: Boolean = false, val everyN: Int = 3, val smartRemind: Boolean = true,
        val luatNen: Boolean = false) {
        fun toJson(project: Boolean): JSONObject = JSONObject()
            .put("prefix", prefix).put("prefixOn", prefixOn)
            .put("suffix", suffix).put("suffixOn", suffixOn)
            .put("tokenCutting", tokenCutting)
            .put("everyN", everyN.coerceIn(1, 999)).put("smartRemind", smartRemind)
            .apply { if (project) put("luatNen", luatNen) }
        companion object {
            fun from(d: JSONObject?): Affix = if (d == null) Affix() else Affix(
                d.str("prefix"), d.optBoolean("prefixOn", false),
                d.str("suffix"), d.optBoolean("suffixOn", false),
                d.optBoolean("tokenCutting", false),
                d.optInt("everyN", 3).coerceIn(1, 999), d.optBoolean("smartRemind", true),
                d.optBoolean("luatNen", false))
        }
    }

    fun affix(scope: String, id: Int): Affix {
        val d = settingsBlob().getJSONObject("modules").optJSONObject("__affix")
            ?.optJSONObject(scope)?.optJSONObject(id.toString())
        return Affix.from(d)
    }

    fun saveAffix(a: Affix, scope: String, id: Int) = updateSettings { m ->
        m.sub("__affix").sub(scope).put(id.toString(), a.toJson(scope == "project"))
    }

    /** Cờ "an toàn" của 1 hội thoại (modules.__safe.conv). */
    fun safeMode(conv: Int): Boolean =
        settingsBlob().getJSONObject("modules").optJSONObject("__safe")
            ?.optJSONObject("conv")?.optBoolean(conv.toString(), false) ?: false

    fun setSafeMode(conv: Int, on: Boolean) = updateSettings { m ->
        val cv = m.sub("__safe").sub("conv")
        if (on) cv.put(conv.toString(), true) else cv.remove(conv.toString())
    }

    fun conversationInfo(id: Int): JSONObject = JSONObject(request("GET", "api/conversations/$id"))
    data class Stats(val running: Boolean, val pid: Int?, val ramKB: Int?)

    fun convStats(id: Int): Stats {
        val d = JSONObject(request("GET", "api/conversations/$id/stats"))
        return Stats(d.optBoolean("running", false),
            if (d.has("pid") && !d.isNull("pid")) d.optInt("pid") else null,
            if (d.has("ram_kb") && !d.isNull("ram_kb")) d.optInt("ram_kb") else null)
    }
    fun updateProject(id: Int, name: String) { request("PUT", "api/projects/$id", JSONObject().put("name", name).toString()) }
    fun deleteProject(id: Int) { request("DELETE", "api/projects/$id") }

    /**
     * Các lượt hỏi–đáp của luồng `convId` (tối đa [limit]); mảng rỗng nếu máy
     * không trả. Read-timeout 20s.
     */
    fun agentQa(convId: Int, limit: Int = 1): JSONArray =
        JSONObject(request("GET", "api/agent-qa?conv_id=$convId&limit=$limit", readTimeoutSec = 20))
            .optJSONArray("qa") ?: JSONArray()

    // MARK: – Voice chat (/api/cloud/voice-chat/updates)

    /**
     * 1 vòng rút prompt mới (id > sinceId). Trả object NGUYÊN từ máy.
     * Read-timeout 20s.
     */
    fun voiceChatUpdates(promptId: Int, sinceId: Int, limit: Int = 100): JSONObject =
        JSONObject(request("GET", "api/cloud/voice-chat/updates?prompt_id=$promptId&since_id=$sinceId&limit=$limit", readTimeoutSec = 20))

    /**
     * Tổng hợp giọng edge trên máy: submit → poll `voice/job/{id}` tới done →
     * tải file WAV về cache. `null` = lỗi hoặc máy không tổng hợp được.
     */
    fun voiceSynthToFile(text: String, voiceId: String): File? {
        val sub = runCatching {
            JSONObject(request("POST", "api/voice/synth", JSONObject()
                .put("text", text).put("engine", "edge").put("voice_id", voiceId).toString(), readTimeoutSec = 30))
        }.getOrNull() ?: return null
        val job = sub.opt("job_id")?.toString()?.takeIf { it.isNotEmpty() && it != "null" } ?: return null
        repeat(110) {   // ~90s trần
            Thread.sleep(800)
            val st = runCatching { JSONObject(request("GET", "api/voice/job/$job", readTimeoutSec = 20)) }.getOrNull() ?: return@repeat
            when (st.optString("status")) {
                "done" -> {
                    val f = File(appContext.cacheDir, "edge-$job-${text.hashCode() and 0x7fffffff}.wav")
                    return runCatching { download("api/voice/file/$job", f); f.takeIf { it.length() > 1000 } }.getOrNull()
                }
                "error" -> return null
            }
        }
        return null
    }

    /** Máy đọc [text] bằng giọng mặc định (`model`); bytes WAV, null khi không được. */
    fun speakBytes(text: String): ByteArray? = voiceSynthToFile(text, "model")?.readBytes()

    // MARK: – Raw passthrough

    /** GET trả body thô (không parse). */
    fun rawGet(path: String): String = request("GET", path)

    /** POST raw với body JSON tùy ý, trả body thô. */
    fun rawPost(path: String, body: String): String = request("POST", path, body)

    /** POST có read-timeout mở rộng. */
    fun rawPostSlow(path: String, body: String, readTimeoutSec: Int = 240): String =
        request("POST", path, body, readTimeoutSec)

    /** Request thô với method tùy ý. */
    fun rawRequest(method: String, path: String, body: String? = null): String =
        request(method, path, body)

    /** POST tệp thô (`application/octet-stream`) kèm [headers]; [timeoutSec] > 0 là read-timeout riêng. */
    fun postOctet(path: String, file: File, headers: Map<String, String> = emptyMap(), timeoutSec: Int = 0): String =
        checked(call("POST", path, file.asRequestBody(OCTET), timeoutSec, headers))

    /** PUT bytes thô (`application/octet-stream`). */
    fun putOctet(path: String, bytes: ByteArray): String = checked(call("PUT", path, bytes.toRequestBody(OCTET), 0))

    /** plugin doc-hinh trên máy: GET/POST thô `api/doc-hinh/co`. */
    fun docHinhGet(): String = request("GET", "api/doc-hinh/co", readTimeoutSec = 15)
    fun docHinhPost(bodyJson: String): String = request("POST", "api/doc-hinh/co", bodyJson, readTimeoutSec = 20)

    // MARK: – Bảng việc agscode (/api/app/agscode/*)

    fun agscodeRaw(method: String, appPath: String, body: String? = null): String {
        val p = appPath.trimStart('/')
        val cloud = target as? ConvTarget.Cloud
        if (cloud == null) {
            // Không qua cloud: route nằm ở /api/cloud/agscode/*.
            return request(method, p.replace("api/app/", "api/cloud/"), body, readTimeoutSec = 20)
        }
        val b = session.http.authorizedBuilder(AGSAuthConfig.endpoint(appContext, p))
            .header("X-Device-Id", cloud.deviceId)
        if (method == "GET") b.get()
        else b.method(method, (body ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
        // Read-timeout 20s, tắt callTimeout.
        val client = session.http.client.newBuilder()
            .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
            .callTimeout(0, java.util.concurrent.TimeUnit.SECONDS)
            .build()
        client.newCall(b.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw HostException(if (!msg.isNullOrEmpty()) msg else "HTTP ${r.code}", r.code)
            }
            if (text.trimStart().startsWith("<")) throw HostException("Máy chưa hỗ trợ bảng việc", HostException.CODE_HTML)
            return text
        }
    }

    /** GET bảng việc của project + danh sách `an_conv`. Lỗi → state mặc định
     * (chưa tải). */
    fun agscodeState(project: Int): AgsCodeState = runCatching {
        val j = JSONObject(agscodeRaw("GET", "api/app/agscode?project=$project"))
        val viec = j.optJSONArray("viec") ?: return AgsCodeState()
        val conv = j.optJSONArray("an_conv")
        val tasks = (0 until viec.length()).mapNotNull {
            runCatching { AgsCodeTask.fromJson(viec.getJSONObject(it)) }.getOrNull()
        }
        val ids = (0 until (conv?.length() ?: 0)).map { conv!!.optInt(it) }.toSet()
        AgsCodeState(tasks, ids, true, if (j.has("rev_tong")) j.optInt("rev_tong") else null)
    }.getOrElse { AgsCodeState() }

    fun agscodePatchBung(t: AgsCodeTask, bung: Boolean) {
        agscodeRaw("PATCH", "api/app/agscode/${t.id}", "{\"bung\":" + bung + ",\"rev\":" + t.rev + "}")
    }

    /** Log của 1 việc. */
    fun agscodeLogs(id: Int): List<AgsCodeLog> {
        val j = JSONObject(agscodeRaw("GET", "api/app/agscode/" + id + ""))
        val log = j.optJSONObject("viec")?.optJSONArray("log") ?: return emptyList()
        return (0 until log.length()).map { AgsCodeLog.fromJson(log.getJSONObject(it)) }
    }

    /** URL tuyệt đối tới 1 path trên host. */
    fun restUrlPublic(path: String): String = restUrl(path)

    fun renameConv(id: Int, title: String) {
        request("PUT", "api/conversations/$id", "{\"title\":${jsonQuote(title)}}")
    }

    // MARK: – Ask-mode (plugin ask-mode trên máy)

    data class AskUI(val label: String, val symbol: String, val prefix: String, val suffix: String, val defaultOn: Boolean) {
        fun wrap(t: String) = prefix + t + suffix
    }

    /** Cấu hình UI ask-mode của máy, đọc mỗi lần gọi. `null` = plugin chưa
     * bật, đã tắt hoặc lỗi đọc. */
    fun askUI(): AskUI? = runCatching {
        val plugins = JSONObject(request("GET", "api/plugins")).optJSONArray("plugins") ?: return@runCatching null
        if ((0 until plugins.length()).count { val o = plugins.getJSONObject(it)
                o.str("id") == "ask-mode" && o.optBoolean("enabled", true) } == 0)
            return@runCatching null
        val d = JSONObject(request("GET", "plugins/ask-mode/ui/ask.json"))   // ui-file nằm dưới /plugins/ (không /api)
        AskUI(d.str("label"), d.str("sf_symbol"), d.str("prefix"), d.str("suffix"), d.optBoolean("default_on", false))
    }.getOrNull()

    /** Ask-mode của luồng → true/false; `null` = chưa đặt hoặc đọc host lỗi. */
    fun askOn(conv: Int): Boolean? = runCatching {
        JSONObject(request("GET", "api/settings")).optJSONObject("modules")
            ?.optJSONObject("ask-mode")?.optJSONObject("conv")
            ?.takeIf { it.has(conv.toString()) }?.getBoolean(conv.toString())
    }.getOrNull()

    fun setAskOn(conv: Int, on: Boolean) {
        val s = JSONObject(request("GET", "api/settings"))
        val m = s.optJSONObject("modules") ?: JSONObject().also { s.put("modules", it) }
        val ask = m.optJSONObject("ask-mode") ?: JSONObject().also { m.put("ask-mode", it) }
        val c = ask.optJSONObject("conv") ?: JSONObject().also { ask.put("conv", it) }
        c.put(conv.toString(), on)
        request("PUT", "api/settings", s.toString())
    }

    /** RAM đã dùng/tổng (KB) của máy; `null` khi `total_kb` ≤ 0 (tránh chia 0)
     * hoặc lỗi. */
    fun sysMem(): Pair<Double, Double>? = runCatching {
        val d = JSONObject(request("GET", "api/sysmem"))
        val u = d.getDouble("used_kb"); val t = d.getDouble("total_kb")
        if (t > 0) u to t else null
    }.getOrNull()

    // MARK: – Remote inject của 1 hội thoại

    data class Remote(val enabled: Boolean, val collab: List<String>, val sample: String)

    private fun parseRemote(text: String): Remote {
        val j = JSONObject(text)
        val arr = j.optJSONArray("collab")
        return Remote(j.optBoolean("enabled", false),
            (0 until (arr?.length() ?: 0)).map { arr!!.get(it).toString() },
            j.str("sample_text"))
    }

    fun remoteInject(conv: Int): Remote = parseRemote(request("GET", "api/conversations/$conv/remote-inject"))

    fun setRemoteInject(conv: Int, enabled: Boolean, collab: List<String>): Remote =
        parseRemote(request("PUT", "api/conversations/$conv/remote-inject",
            JSONObject().put("enabled", enabled).put("collab", JSONArray(collab)).toString()))

    /** Người dùng cloud. Kết quả tìm nhận mảng trần, `users[]` hoặc `results[]`;
     * id đọc mềm (webid dự phòng). Query URL-encode. */
    data class CloudUser(val id: String, val name: String, val email: String)

    fun searchUsers(q: String): List<CloudUser> {
        val enc = java.net.URLEncoder.encode(q, "UTF-8")
        val raw = request("GET", "api/cloud/users/search?q=$enc").trimStart()
        val arr = if (raw.startsWith("[")) JSONArray(raw) else JSONObject(raw).let { it.optJSONArray("users") ?: it.optJSONArray("results") ?: JSONArray() }
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = (o.opt("id") ?: o.opt("webid"))?.toString() ?: return@mapNotNull null
            CloudUser(id, o.str("name"), o.str("email"))
        }
    }

    // MARK: – Quản luồng

    /** Gõ [text] vào hội thoại đang chạy (`POST api/conversations/{id}/inject {text}`). */
    fun inject(conv: Int, text: String): String =
        request("POST", "api/conversations/$conv/inject", JSONObject().put("text", text).toString())

    fun startConv(id: Int) { request("POST", "api/conversations/$id/start", "{}") }
    fun stopConv(id: Int) { request("POST", "api/conversations/$id/stop", "{}") }
    fun deleteConv(id: Int) { request("DELETE", "api/conversations/$id") }

    /** Chùng cắt luồng trên máy (`api/agsmem/chung-cat`): trả body thô. */
    fun chungCat(convId: Int): String = request("POST", "api/agsmem/chung-cat", "{\"conv_id\":$convId}")

    // MARK: – agsmem trên cloud (/api/cloud/agsmem/*)

    /** Nhánh agsmem: raw JSON. */
    fun agsmemBranchRaw(): String = request("GET", "api/cloud/agsmem/branch")

    /** Các topic của 1 nhánh: raw JSON. */
    fun agsmemTopicsRaw(branchId: String): String = request("GET", "api/cloud/agsmem/topics?branch_id=$branchId")

    /** Xoá 1 upload. [name] được URL-encode, dấu cách thành `%20`. */
    fun deleteUpload(convId: Int, name: String) {
        val enc = java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        request("DELETE", "api/conversations/$convId/upload/$enc")
    }

    /** Upload 1 file lên máy (giới hạn 100 MB). Trả (name, path) máy báo về.
     * Multipart riêng vì [request] chỉ gửi JSON. */
    fun uploadFile(convId: Int, file: File, displayName: String, onProgress: ((Float) -> Unit)? = null): Pair<String, String> {
        val size = file.length()
        if (size > 100 * 1024 * 1024) throw HostException("File ${Math.round(size / 1_048_576.0)}" + "")
        val url = restUrl("api/conversations/$convId/upload")
        val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("file", displayName.replace("\"", "_"),
                ProgressBody(
                    file.asRequestBody("application/octet-stream".toMediaType()),
                    onProgress,
                ))
            .build()
        val b = okhttp3.Request.Builder().url(url).post(body)
        authorize(b)
        (target as? ConvTarget.Gate)?.let { GateAuth.cookieHeader(appContext, it.baseUrl)?.let { c -> b.header("Cookie", c) } }
        val gate = target as? ConvTarget.Gate
        val v = if (gate != null)
            session.http.client.newBuilder().followRedirects(false).followSslRedirects(false).build()
        else session.http.client
        v.newCall(b.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (gate != null && (r.code in 300..399) && (r.header("Location") ?: "").contains("__gate")) {
                throw HostException("Phiên đăng nhập cổng đã hết hạn.")
            }
            if (!r.isSuccessful) {
                if (r.code == 413) throw HostException("")
                throw HostException((runCatching { json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.contentOrNull }.getOrNull() ?: "HTTP ${r.code}"))
            }
            val obj = json.parseToJsonElement(text).jsonObject
            val files = obj["files"]?.jsonArray ?: throw HostException("")
            val first = files.firstOrNull()?.jsonObject ?: throw HostException("")
            val name = first["name"]?.jsonPrimitive?.contentOrNull ?: ""
            val path = first["path"]?.jsonPrimitive?.contentOrNull ?: ""
            if (path.isBlank()) throw HostException("")
            return Pair(name, path)
        }
    }

    // MARK: – View (plugin-view)

    /** Xin máy mở 1 file vào phiên view; đóng bằng [viewClose]. */
    fun viewOpen(convId: Int, path: String): String {
        val body = JSONObject().put("path", path).put("conv", convId).toString()
        return request("POST", "api/view", body)
    }

    /** Chuẩn bị sẵn phiên view (POST /api/view {path, goto:"", conv,
     * prepare:true, title}). [title] = title conv. Trả body NGUYÊN. */
    fun viewPrepare(convId: Int, path: String, title: String = ""): String =
        request("POST", "api/view",
            "{\"path\":${jsonQuote(path)},\"goto\":\"\",\"conv\":$convId,\"prepare\":true,\"title\":${jsonQuote(title)}}")

    /** Nói máy đóng. `{conv}` = đóng mọi phiên của luồng; `{conv, path}` = chỉ
     * phiên của path đó. */
    fun viewClose(convId: Int, path: String? = null): String {
        val body = if (path.isNullOrBlank()) "{\"conv\":$convId}"
                   else "{\"conv\":$convId,\"path\":${jsonQuote(path)}}"
        return request("POST", "api/view/close", body)
    }

    /** Như [viewClose] nhưng `conv` là chuỗi. */
    fun viewCloseRaw(conv: String, path: String? = null): String {
        val body = JSONObject().put("conv", conv)
            .apply { if (!path.isNullOrBlank()) put("path", path) }
            .toString()
        return request("POST", "api/view/close", body)
    }

    /** Hỏi máy các đường dẫn có tồn tại không → {path: Bool}; thiếu `exists` → rỗng. */
    fun viewExists(paths: List<String>): Map<String, Boolean> {
        val arr = paths.joinToString(",") { jsonQuote(it) }
        val raw = request("POST", "api/view/exists", "{\"paths\":[$arr]}")
        val obj = json.parseToJsonElement(raw).jsonObject["exists"]?.jsonObject ?: return emptyMap()
        return obj.entries.associate { (k, v) -> k to (v.jsonPrimitive.booleanOrNull ?: false) }
    }

    /** URL chia sẻ 1 file; `null` nếu máy không trả `url`. */
    fun viewShareUrl(file: String): String? {
        val enc = java.net.URLEncoder.encode(file, "utf-8")
        val raw = request("GET", "api/view/share?file=$enc")
        return json.parseToJsonElement(raw).jsonObject["url"]?.jsonPrimitive?.contentOrNull
    }

    // MARK: – Form trên máy

    /** Đọc form của [path] (raw). */
    fun formRead(path: String): String {
        val enc = java.net.URLEncoder.encode(path, "UTF-8")
        return request("GET", "api/form/read?path=$enc")
    }

    /** Đọc bản nháp form của [path] (raw). */
    fun formDraft(path: String): String {
        val enc = java.net.URLEncoder.encode(path, "UTF-8")
        return request("GET", "api/form/draft?path=$enc", readTimeoutSec = 10)
    }

    /** Ghi bản nháp form. */
    fun formDraftSave(path: String, dataJson: String): String =
        request("POST", "api/form/draft", "{\"path\":${jsonQuote(path)},\"data\":$dataJson}", readTimeoutSec = 10)

    /** Ghi `data` (object JSON raw) qua form máy. Trả body thô. */
    fun formSave(path: String, dataJson: String): String =
        request("POST", "api/form/save", "{\"path\":${jsonQuote(path)},\"data\":$dataJson}")

    // MARK: – Chụp màn trên máy

    /** Liệt kê màn của máy (raw). */
    fun chupManList(): String = request("GET", "api/chupman/man")

    /** Chụp các màn [manIndexes] (lấy từ [chupManList]) với mức nén [mucNen].
     * Trả body NGUYÊN. */
    fun chupManShot(manIndexes: List<Int>, mucNen: String = ""): String =
        request("POST", "api/chupman/chup",
                "{\"man\":[" + manIndexes.joinToString(",") + "],\"muc_nen\":" + jsonQuote(mucNen) + "}")

    // MARK: – Agent của máy

    /** Danh sách agent của máy; lỗi mạng → rỗng. */
    fun agents(): List<AgentOption> {
        val text = runCatching { request("GET", "api/agents/lietke") }.getOrNull() ?: return emptyList()
        val arr = json.parseToJsonElement(text).jsonObject["agents"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull {
            val o = it.jsonObject
            val key = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            AgentOption(key, o["name"]?.jsonPrimitive?.contentOrNull ?: key,
                o["usable"]?.jsonPrimitive?.booleanOrNull ?: false,
                o["installed"]?.jsonPrimitive?.booleanOrNull ?: false)
        }
    }

    companion object {
        private val OCTET = "application/octet-stream".toMediaType()

        /** Bọc chuỗi thành JSON string (escape `\` và `"`). */
        private fun jsonQuote(s: String): String =
            "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

        fun isPrivateOrTailscale(host: String): Boolean {
            val octets = host.split('.')
            if (octets.size != 4) return false
            val nums = octets.map { it.toIntOrNull() ?: return false }
            if (nums.any { it !in 0..255 }) return false
            return when {
                nums[0] == 10 -> true
                nums[0] == 172 && nums[1] in 16..31 -> true
                nums[0] == 192 && nums[1] == 168 -> true
                nums[0] == 100 && nums[1] in 64..127 -> true
                else -> false
            }
        }
    }

    class HostException(message: String, val code: Int = 0) : Exception(message) {
        companion object {
            const val CODE_HTML = 1404
        }
    }
}
