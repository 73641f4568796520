package stubs

// Stand-in for the AGS host, the agent server on the user's computer (net/HostClient, chat/ConvStream,
// net/GateAuth). It keeps projects, conversations, which of them run, and the settings blob in memory,
// and serves a plain page for each of its web apps.
// No agent runs: each conversation's terminal (WebSocket ws/conv/{id}) shows what the app types or
// prompts as text lines, sent back as screen_cells (and as gominal frames when [gominal] is on and the app asks),
// with the lines scrolled off as history_cells; each prompt is acknowledged with its number (prompt.accepted);
// a size pin (resize_claim, or the gominal menu's gominal_ghim) holds its size until let go. Its gominal frames scroll
// back by the wheel (gominal_banh_xe) when the terminal's program takes the mouse (ESC[?1000h), and jump to the
// prompts it was sent (gominal_nhay). Asked to open a file in a conversation's viewer (api/view without prepare) or to
// close all its views (api/view/close without a path), it tells its events sockets (ws/events) view.show / view.hide.
// Given a password, it stands behind its password gate (__gate/login) as a gated host does.
// Its AGS update state (api/updates) lists its modules (plugins); a module update (api/plugins/install) brings the module
// to its latest version there, and is kept in moduleCai.

import android.content.Context
import com.selvalio.ags.data.AgentServer
import com.selvalio.ags.data.AgentServerStore
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ViewItem
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class AgsHostServer(private val password: String? = null) : StandIn() {
    private var nextId = 1
    private val projects = linkedMapOf<Int, JSONObject>()
    private val convs = linkedMapOf<Int, JSONObject>()
    private val running = mutableSetOf<Int>()
    private var settings = JSONObject().put("modules", JSONObject())
    private val terms = HashMap<Int, Term>()
    private val sockets = HashMap<Int, MutableList<WebSocket>>()
    private val gateSessions = mutableSetOf<String>()
    /** The web apps installed on this host, served at app/{id}. */
    val webApps = mutableSetOf("xom", "nhip-buoc")
    /** Agents this host offers (id → usable), add-ons it runs (api/plugins), its AGS update state. */
    val agents = linkedMapOf("claude" to true, "codex" to false)
    val plugins = mutableSetOf<String>()
    var updates: JSONObject = JSONObject().put("host_version", "1.0.0").put("host_latest", "1.0.0").put("host_update_available", false)
    /** The modules the app updated (api/plugins/install), in order. */
    val moduleCai = mutableListOf<String>()
    /** An admin's update command on this host (api/lenh-may): its id and when it runs (ms); the ids told to run now. */
    @Volatile var lenhCapNhat: Pair<Int, Long>? = null
    val lenhNgay = mutableListOf<Int>()
    /** The AGS Code task board: tasks (with project_id), each with its log. */
    val tasks = mutableListOf<JSONObject>()
    private val eventSockets = mutableListOf<WebSocket>()
    /** Whether this host also draws its terminals as gominal frames, for the apps whose hello asks for them. */
    var gominal = false
    private val gomSockets = mutableSetOf<WebSocket>()

    /** Sends a terminal's new screen to every socket of its conversation, and its gominal frame to those that draw them. */
    private fun show(id: Int, t: Term) {
        val screen = t.screen()
        sockets[id]?.forEach { it.send(screen); if (it in gomSockets) it.send(t.khung()) }
    }

    /** A conversation's gominal state ([type] gominal_co, or gominal_ghim to ack a pin): its size, jumps, its pin. */
    private fun coOf(id: Int, t: Term, type: String) = JSONObject().put("type", type).put("ap", JSONObject().put("cols", t.cols).put("rows", t.rows))
        .put("nhay", true).put("ghim", pins[id]?.let { JSONObject().put("may", it.getString("owner")).put("cols", it.getInt("cols")).put("rows", it.getInt("rows")) }
            ?: JSONObject.NULL).toString()

    /** Tells every events socket which conversations run now. */
    private fun pushState() {
        val state = JSONObject().put("type", "state").put("running", JSONArray(running.toList())).put("idle", JSONArray()).toString()
        eventSockets.forEach { it.send(state) }
    }

    /** A conversation's terminal: every line written to it, shown [rows] at a time, [cols] wide. */
    private class Term {
        val lines = mutableListOf("")
        var cols = 80
        var rows = 24
        var seq = 0L
        /** Where the prompts it was sent begin (indexes in [lines]); whether its program takes the mouse; how many rows
         *  the wheel has scrolled its gominal frames back. */
        val promptLines = mutableListOf<Int>()
        var chuot = false
        var cuon = 0

        fun type(text: String) {
            if ("\u001b[?1000h" in text) chuot = true
            if ("\u001b[?1000l" in text) chuot = false
            for (ch in text.replace("\u001b[?1000h", "").replace("\u001b[?1000l", "")) when (ch) {
                '\r', '\n' -> lines += ""
                '\b', '\u007f' -> lines[lines.lastIndex] = lines.last().dropLast(1)
                else -> if (ch >= ' ') lines[lines.lastIndex] = lines.last() + ch
            }
        }

        fun wrapped(): List<String> = lines.flatMap { if (it.isEmpty()) listOf("") else it.chunked(cols) }

        /** The rows of [wrapped] where the prompts begin. */
        fun promptRows() = promptLines.map { l -> lines.take(l).sumOf { maxOf(1, (it.length + cols - 1) / cols) } }

        private fun row(s: String) = JSONArray().apply { if (s.isNotEmpty()) put(JSONObject().put("t", s).put("r", s.length)) }

        fun screen(): String {
            val all = wrapped()
            val shown = all.takeLast(rows)
            return JSONObject().put("type", "screen_cells").put("seq", ++seq).put("cols", cols).put("rows", rows)
                .put("cx", shown.last().length.coerceAtMost(cols - 1)).put("cy", shown.lastIndex)
                .put("hidden", false).put("hist", all.size - shown.size).put("dead", false).put("degraded", false)
                .put("cells", JSONArray(shown.map(::row))).toString()
        }

        /** The whole terminal as one gominal frame: every line from the first, the last [rows] of them live (scrolled
         *  back by [cuon] rows, as the frame says: cu). */
        fun khung(): String {
            val all = wrapped().dropLast(cuon)
            val song = (all.size - rows).coerceAtLeast(0)
            return JSONObject().put("type", "gominal_khung").put("the", "%0").put("seq", seq).put("dau", 0).put("goc", 0)
                .put("song", song).put("rows", rows).put("cols", cols).put("cx", all.last().length.coerceAtMost(cols - 1))
                .put("cy", all.lastIndex - song).put("cu", cuon > 0).put("m", JSONObject().put("mouse", if (chuot) "normal" else "none"))
                .put("lines", JSONArray((all + List(song + rows - all.size) { "" }).map(::row))).toString()
        }

        fun history(from: Int, n: Int): String {
            val hist = wrapped().dropLast(rows)
            val part = hist.drop(from).take(n)
            return JSONObject().put("type", "history_cells").put("seq", seq).put("cols", cols).put("from", from)
                .put("total", hist.size).put("degraded", false).put("lines", JSONArray(part.map(::row))).toString()
        }
    }

    private fun project(id: Int) = projects.getValue(id).put("conv_count", convs.values.count { it.getInt("project_id") == id })

    private fun conv(c: Call): JSONObject? = convs[c.id()]

    private fun closeSockets(id: Int, why: String) = sockets.remove(id)?.forEach { it.close(1008, why) }

    init {
        route("POST", "__gate/login") { c ->
            if (c.form("password") != password) return@route errorJson(401, "Sai mật khẩu")
            val session = UUID.randomUUID().toString().also { gateSessions += it }
            MockResponse().setResponseCode(302).setHeader("Location", c.form("next") ?: "/")
                .setHeader("Set-Cookie", "ags_gate=$session; Path=/; HttpOnly")
        }
        route("GET", "api/projects") { json(JSONObject().put("projects", JSONArray(projects.keys.map(::project)))) }
        route("POST", "api/projects") { c ->
            val name = c.json().optString("name").trim()
            if (name.isEmpty()) return@route errorJson(400, "Thiếu tên dự án")
            val id = nextId++
            projects[id] = JSONObject().put("id", id).put("name", name).put("cwd", "/home/ags/$name")
            json(project(id))
        }
        route("PUT", "api/projects/(\\d+)") { c ->
            val p = projects[c.id()] ?: return@route errorJson(404, "Không có dự án")
            json(p.put("name", c.json().optString("name", p.getString("name"))))
        }
        route("DELETE", "api/projects/(\\d+)") { c ->
            projects.remove(c.id()) ?: return@route errorJson(404, "Không có dự án")
            convs.values.filter { it.getInt("project_id") == c.id() }.forEach { convs.remove(it.getInt("id")) }
            json(JSONObject().put("ok", true))
        }
        route("GET", "api/conversations") { c ->
            val p = c.query("project")?.toIntOrNull()
            json(JSONObject().put("conversations", JSONArray(convs.values.filter { p == null || it.getInt("project_id") == p })))
        }
        route("POST", "api/conversations") { c ->
            val b = c.json()
            val p = projects[b.optInt("project_id")] ?: return@route errorJson(400, "Không có dự án")
            val id = nextId++
            convs[id] = JSONObject().put("id", id).put("project_id", p.getInt("id")).put("agent_id", b.optString("agent_id"))
                .put("title", b.optString("title")).put("created", System.currentTimeMillis() / 1000)
            if (b.optBoolean("start", true)) running += id
            pushState()
            json(convs.getValue(id))
        }
        route("GET", "api/conversations/running") {
            json(JSONObject().put("conversations", JSONArray(running.mapNotNull { id ->
                val cv = convs[id] ?: return@mapNotNull null
                JSONObject(cv.toString()).put("project_name", projects[cv.getInt("project_id")]?.getString("name"))
            })))
        }
        route("GET", "api/conversations/(\\d+)") { c -> conv(c)?.let { json(it) } ?: errorJson(404, "Không có hội thoại") }
        route("PUT", "api/conversations/(\\d+)") { c ->
            val cv = conv(c) ?: return@route errorJson(404, "Không có hội thoại")
            json(cv.put("title", c.json().optString("title", cv.getString("title"))))
        }
        route("DELETE", "api/conversations/(\\d+)") { c ->
            convs.remove(c.id()) ?: return@route errorJson(404, "Không có hội thoại")
            running -= c.id(); terms -= c.id(); closeSockets(c.id(), "Phiên đã bị xoá")
            json(JSONObject().put("ok", true))
        }
        route("POST", "api/conversations/(\\d+)/(start|stop)") { c ->
            conv(c) ?: return@route errorJson(404, "Không có hội thoại")
            if (c.params[1] == "start") running += c.id() else { running -= c.id(); closeSockets(c.id(), "Phiên đã dừng") }
            pushState()
            json(JSONObject().put("ok", true).put("running", c.id() in running))
        }
        route("GET", "api/conversations/(\\d+)/stats") { c ->
            conv(c)?.let { json(JSONObject().put("running", c.id() in running)) } ?: errorJson(404, "Không có hội thoại")
        }
        // The host's web apps (the app store's entries, the leaderboard): a plain page named by the app.
        route("GET", "app/([a-z0-9-]+)") { c ->
            if (c.params[0] !in webApps) return@route errorJson(404, "Không có ứng dụng")
            MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!doctype html><meta charset=utf-8><title>${c.params[0]}</title><body>${c.params[0]}</body>")
        }
        // Text typed into a running conversation's terminal from outside the socket (remote inject).
        route("POST", "api/conversations/(\\d+)/inject") { c ->
            if (c.id() !in running) return@route errorJson(409, "Phiên chưa chạy")
            injected += c.id() to c.json().optString("text")
            show(c.id(), terms.getOrPut(c.id()) { Term() }.apply { type(c.json().optString("text") + "\n") })
            json(JSONObject().put("ok", true))
        }
        route("GET", "api/agents/lietke") {
            json(JSONObject().put("agents", JSONArray(agents.map { (id, ok) -> JSONObject().put("id", id).put("name", id).put("usable", ok).put("installed", true) })))
        }
        // A plugin whose web app this host serves is an app with its own page (the chat's app store lists it).
        route("GET", "api/plugins") { json(JSONObject().put("plugins", JSONArray(plugins.map {
            JSONObject().put("id", it).put("enabled", true).put("app", it in webApps).put("ui_mode", if (it in webApps) "standalone" else "")
        }))) }
        route("GET", "api/status") { json(JSONObject().put("user", JSONObject().put("id", "1"))) }
        route("GET", "api/device") { json(JSONObject().put("device_id", "standin-${server.port}")) }
        route("GET", "api/updates") { json(updates) }
        // The AGS self-update: downloads in one status read, is done (on the latest version) at the next.
        route("POST", "api/self-update") {
            if (!updates.optBoolean("host_update_available")) return@route json(JSONObject().put("uptodate", true))
            updates.put("phase", "downloading"); json(JSONObject().put("ok", true))
        }
        route("GET", "api/self-update/status") {
            val phase = updates.optString("phase")
            if (phase == "downloading") updates.put("phase", "done").put("host_version", updates.getString("host_latest")).put("host_update_available", false)
            json(JSONObject().put("phase", phase).put("done", 1).put("total", 2))
        }
        route("GET", "api/lenh-may") {
            val o = JSONObject()
            lenhCapNhat?.let { (id, at) ->
                val left = (at - System.currentTimeMillis()) / 1000
                o.put("id", id)
                if (id in lenhNgay || left <= 0) o.put("dang_chay", true) else o.put("giay", left)
            }
            json(o)
        }
        route("POST", "api/lenh-may/cap-nhat-ngay") { c -> lenhNgay += c.json().getInt("id"); json(JSONObject().put("ok", true)) }
        // A module update (the module update row): the module takes its latest version in updates' plugins, and the
        // status poll answers for the last module asked for.
        route("POST", "api/plugins/install") { c ->
            val id = c.json().optString("id")
            val m = updates.optJSONArray("plugins")?.let { a -> (0 until a.length()).map(a::getJSONObject) }
                ?.firstOrNull { it.optString("id") == id } ?: return@route errorJson(404, "Không có module $id")
            moduleCai += id
            m.put("version", m.optString("latest")).put("update_available", false)
            json(JSONObject().put("ok", true).put("id", id))
        }
        route("GET", "api/plugins/install/status") {
            json(JSONObject().put("id", moduleCai.lastOrNull() ?: JSONObject.NULL).put("phase", "done").put("running", false))
        }
        route("POST", "api/updates/che-do") { c -> c.json().let { b -> b.keys().forEach { updates.put(it, b.get(it)) } }; json(updates) }
        // AGS Code (not through the cloud): the board of a project, one task with its log, a task's "bung" flag.
        route("GET", "api/cloud/agscode") { c ->
            val p = c.query("project")?.toIntOrNull()
            json(JSONObject().put("viec", JSONArray(tasks.filter { it.optInt("project_id") == p })).put("an_conv", JSONArray()))
        }
        route("GET", "api/cloud/agscode/(\\d+)") { c -> tasks.firstOrNull { it.getInt("id") == c.id() }
            ?.let { json(JSONObject().put("viec", it)) } ?: errorJson(404, "Không có việc") }
        route("PATCH", "api/cloud/agscode/(\\d+)") { c ->
            val t = tasks.firstOrNull { it.getInt("id") == c.id() } ?: return@route errorJson(404, "Không có việc")
            json(t.put("bung", c.json().optBoolean("bung")).put("rev", t.optInt("rev") + 1))
        }
        // The rescue agent: a running conversation of the project, on the source picked (a key or a Google login).
        route("POST", "api/cuu-ho/tao") { c ->
            val b = c.json()
            val p = projects[b.optInt("project_id")] ?: return@route errorJson(400, "Không có dự án")
            if (b.optString("nha").isEmpty() || (b.optString("khoa").isEmpty() && b.optString("tep").isEmpty()))
                return@route errorJson(400, "Thiếu khoá")
            val id = nextId++
            convs[id] = JSONObject().put("id", id).put("project_id", p.getInt("id")).put("agent_id", "mam-x").put("title", "Cứu hộ")
            running += id
            pushState()
            json(JSONObject().put("conv_id", id).put("canh_bao", JSONArray()).put("agyman", "").put("tep", ""))
        }
        // The machine's events: which conversations run, on connect and after each start or stop.
        route("GET", "ws/events") {
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                    synchronized(this@AgsHostServer) {
                        eventSockets += webSocket; pushState()
                        convs.keys.forEach { webSocket.send(freeOf(it).toString()); webSocket.send(donOf(it).toString()) }
                    }
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    synchronized(this@AgsHostServer) { eventSockets -= webSocket }
                    webSocket.close(1000, null)
                }
            })
        }
        route("GET", "api/settings") { json(settings) }
        route("PUT", "api/settings") { c -> settings = c.json(); json(settings) }
        // The terminal of a running conversation; one that does not run is closed with 1008 at once.
        route("GET", "ws/conv/(\\d+)") { c ->
            val id = c.id()
            if (conv(c) == null) return@route errorJson(404, "Không có hội thoại")
            MockResponse().withWebSocketUpgrade(if (id in running) TermSocket(id) else object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { webSocket.close(1008, "Phiên chưa chạy") }
            })
        }
        viewRoutes()
        chatRoutes()
    }

    /** The computer's files that the app views, forms and themes read (path → bytes). */
    val files = linkedMapOf<String, ByteArray>()
    /** Form answers: path → saved data and path → draft. */
    val formSaved = HashMap<String, JSONObject>()
    val formDrafts = HashMap<String, JSONObject>()
    /** The size pin each conversation's terminal holds: owner, cols, rows. */
    val pins = HashMap<Int, JSONObject>()
    /** What the app sent into conversations (inject) and the views it closed: (conv, path). */
    val injected = mutableListOf<Pair<Int, String>>()
    val closedViews = mutableListOf<Pair<String, String>>()
    /** The agent's questions and answers (newest first), and the voice-chat updates of prompts. */
    val qa = mutableListOf<JSONObject>()
    val voiceUpdates = mutableListOf<JSONObject>()
    private val prepared = mutableListOf<String>()
    val voiceJobs = HashMap<String, String>()
    val themes = linkedMapOf<String, JSONObject>()
    private var themeDefault = ""

    private fun viewRoutes() {
        // Prepare a file for viewing: the app then downloads it at view/{n}/{name}; a .jsonf file is a form.
        // Asked to open it (no prepare), the host also tells the events sockets to show it (view.show, with its conv).
        route("POST", "api/view") { c ->
            val b = c.json()
            val path = b.optString("path")
            if (path !in files) return@route errorJson(404, "Không có tệp")
            prepared += path
            val name = path.substringAfterLast('/')
            val ext = name.substringAfterLast('.', "").lowercase()
            val v = JSONObject().put("url", "/view/${prepared.size}/$name").put("name", name).put("ext", ".$ext")
                .put("kind", if (ext == "jsonf") "form" else ViewItem.kindForExtension(ext)).put("size", files.getValue(path).size).put("path", path)
            if (!b.optBoolean("prepare")) event(JSONObject(v.toString()).put("type", "view.show").put("conv", b.optString("conv")))
            json(v)
        }
        route("GET", "view/(\\d+)/.*") { c ->
            val path = prepared.getOrNull(c.id() - 1) ?: return@route errorJson(404, "Bản xem đã hết")
            MockResponse().setBody(okio.Buffer().write(files[path] ?: return@route errorJson(404, "Không có tệp")))
        }
        route("GET", "api/view/share") { c -> json(JSONObject().put("url", "$url/share/${c.query("file")}")) }
        // A close without a path closes all of the conversation's views, so the host tells the events sockets to hide them (view.hide).
        route("POST", "api/view/close") { c ->
            val b = c.json(); closedViews += b.optString("conv") to b.optString("path")
            if (b.optString("path").isEmpty()) event(JSONObject().put("type", "view.hide").put("conv", b.optString("conv")))
            json(JSONObject().put("ok", true))
        }
        route("GET", "api/form/read") { c ->
            val raw = files[c.query("path")] ?: return@route errorJson(404, "Không có form")
            json(JSONObject().put("spec", JSONObject(String(raw)).put("he_thong", false)))
        }
        route("GET", "api/form/draft") { c -> json(JSONObject().put("data", formDrafts[c.query("path")] ?: JSONObject.NULL)) }
        route("POST", "api/form/(draft|save)") { c ->
            val b = c.json()
            (if (c.params[0] == "draft") formDrafts else formSaved)[b.optString("path")] = b.optJSONObject("data") ?: JSONObject()
            json(JSONObject().put("ok", true))
        }
        // Form themes: the list with the default, set the default, share one to the market.
        route("GET", "api/form/theme/ds") {
            json(JSONObject().put("ok", true).put("mac_dinh", themeDefault).put("muc", JSONArray(themes.values.map {
                JSONObject().put("ten", it.getString("ten")).put("mac_dinh", it.getString("ten") == themeDefault).put("theme", it)
            })))
        }
        route("POST", "api/form/theme/mac-dinh") { c ->
            val ten = c.json().optString("ten")
            if (ten.isNotEmpty() && ten !in themes) return@route errorJson(404, "Không có giao diện")
            themeDefault = ten; json(JSONObject().put("ok", true))
        }
        route("POST", "api/form/theme/cho") { c ->
            if (c.json().optString("ten") !in themes) errorJson(404, "Không có giao diện") else json(JSONObject().put("ok", true))
        }
        route("GET", "api/agent-qa") { c ->
            val id = c.query("conv_id")?.toIntOrNull()
            json(JSONObject().put("qa", JSONArray(qa.filter { it.optInt("conv_id") == id }.take(c.query("limit")?.toIntOrNull() ?: 1))))
        }
        route("GET", "api/cloud/voice-chat/updates") { c ->
            val pid = c.query("prompt_id")?.toIntOrNull(); val since = c.query("since_id")?.toIntOrNull() ?: 0
            val ups = voiceUpdates.filter { it.optInt("prompt_id") == pid && it.optInt("id") > since }
            json(JSONObject().put("done", ups.any { it.optString("kind") == "done" }).put("last_id", ups.maxOfOrNull { it.optInt("id") } ?: since)
                .put("updates", JSONArray(ups)))
        }
        // Voice synthesis: no voice engine here; the "audio" is a WAV of silence as long as the text.
        route("POST", "api/voice/synth") { c ->
            val id = "job${voiceJobs.size + 1}"; voiceJobs[id] = c.json().optString("text")
            json(JSONObject().put("job_id", id))
        }
        route("GET", "api/voice/job/([a-z0-9]+)") { c -> json(JSONObject().put("status", if (c.params[0] in voiceJobs) "done" else "error")) }
        route("GET", "api/voice/file/([a-z0-9]+)") { c ->
            val text = voiceJobs[c.params[0]] ?: return@route errorJson(404, "Không có bản đọc")
            MockResponse().setHeader("Content-Type", "audio/wav").setBody(okio.Buffer().write(silenceWav(text.length * 800)))
        }
        // The model behind api/tool/llm: a stand-in that answers from what it is given (the first
        // sentence of a text, the size of a media part), with no model behind it.
        route("POST", "api/tool/llm") { c ->
            val parts = c.json().getJSONArray("messages").getJSONObject(0).getJSONArray("content")
            val text = parts.getJSONObject(0).optString("text").substringAfter("\n\n").substringBefore('.').trim()
            val answer = if (parts.length() > 1) "Tệp ${parts.getJSONObject(1).toString().length} ký tự" else text
            json(JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("content", answer)))))
        }
    }

    /** Chat-screen state: uploads (conv → name → bytes), the host's user directory, collaborators, relay,
     *  AGSMem (prompts since the last distill, knowledge tree), AGS FREE and "Đơn tuyến" per conversation. */
    val uploads = HashMap<Int, LinkedHashMap<String, ByteArray>>()
    val users = mutableListOf<JSONObject>()
    val prompts = mutableListOf<JSONObject>()
    private val remote = HashMap<Int, JSONObject>()
    private val relay = JSONObject().put("running", false).put("connected", false)
    private val memSince = HashMap<Int, Int>()
    private val memOff = HashSet<Int>()
    private val memTopics = mutableListOf(JSONObject().put("id", 9).put("parent_id", 0).put("name", "Đã xoá").put("sys_kind", 3).put("is_system", true))
    private val memEntries = mutableListOf<JSONObject>()
    /** AGSMem distill runs (api/agsmem/ket-qua), oldest first. */
    private val memRuns = mutableListOf<JSONObject>()
    private val freeRules = mutableListOf<JSONObject>()
    private val free = HashMap<Int, JSONObject>()
    private val freeChain = HashMap<Int, String>()
    private val donTuyen = HashMap<Int, JSONObject>()
    private val donTuyenModel = HashMap<Int, String>()

    private fun freeOf(id: Int) = free.getOrPut(id) { JSONObject().put("type", "ags-free").put("conv", "$id").put("bat", false).put("co_chip", true).put("model", "") }
    private fun donOf(id: Int) = donTuyen.getOrPut(id) { JSONObject().put("type", "don-tuyen").put("conv", "$id").put("bat", false).put("co_chip", true).put("du_dai", true).put("mac_dinh", false) }
    private fun event(o: JSONObject) = eventSockets.forEach { it.send(o.toString()) }
    private fun convId(c: Call) = (c.query("conv") ?: c.query("conv_id") ?: c.json().opt("conv")?.toString() ?: c.json().opt("conv_id")?.toString())?.toIntOrNull() ?: -1

    /** The file part of a multipart/form-data upload: (file name, bytes). */
    private fun filePart(c: Call): Pair<String, ByteArray>? {
        val boundary = c.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        val text = String(c.bytes, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { "filename=" in it } ?: return null
        val name = String(part.substringAfter("filename=\"").substringBefore('"').toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        return name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }

    private fun memPage(list: List<JSONObject>) = JSONArray(list)

    private fun chatRoutes() {
        route("POST", "api/conversations/(\\d+)/upload") { c ->
            val cv = conv(c) ?: return@route errorJson(404, "Không có hội thoại")
            val (name, bytes) = filePart(c) ?: return@route errorJson(400, "Thiếu tệp")
            uploads.getOrPut(c.id()) { linkedMapOf() }[name] = bytes
            val cwd = projects[cv.getInt("project_id")]?.optString("cwd") ?: "/home/ags"
            json(JSONObject().put("files", JSONArray().put(JSONObject().put("name", name).put("path", "$cwd/.ags-upload/$name"))))
        }
        route("DELETE", "api/conversations/(\\d+)/upload/(.+)") { c ->
            uploads[c.id()]?.remove(URLDecoder.decode(c.params[1], "UTF-8")) ?: return@route errorJson(404, "Không có tệp")
            json(JSONObject().put("ok", true))
        }
        // The RAM of the computer this host runs on.
        route("GET", "api/sysmem") {
            val kb = java.io.File("/proc/meminfo").takeIf { it.canRead() }?.readLines().orEmpty()
                .associate { l -> l.substringBefore(':') to (l.substringAfter(':').trim().substringBefore(' ').toDoubleOrNull() ?: 0.0) }
            val total = kb["MemTotal"] ?: (Runtime.getRuntime().maxMemory() / 1024.0)
            json(JSONObject().put("total_kb", total).put("used_kb", total - (kb["MemAvailable"] ?: (Runtime.getRuntime().freeMemory() / 1024.0))))
        }
        route("GET", "api/relay/status") { json(relay) }
        route("POST", "api/relay/(start|stop|support-link)") { c ->
            when (c.params[0]) {
                "start" -> relay.put("running", true).put("connected", true)
                "stop" -> relay.put("running", false).put("connected", false).remove("support_url")
                else -> if (relay.optBoolean("running")) relay.put("support_url", "$url/ho-tro/${UUID.randomUUID()}") else return@route errorJson(409, "Relay đang tắt")
            }
            json(relay)
        }
        route("GET", "api/conversations/(\\d+)/remote-inject") { c -> json(remote[c.id()] ?: JSONObject().put("enabled", false).put("collab", JSONArray())) }
        route("PUT", "api/conversations/(\\d+)/remote-inject") { c ->
            val b = c.json()
            val r = JSONObject().put("enabled", b.optBoolean("enabled")).put("collab", b.optJSONArray("collab") ?: JSONArray())
                .put("sample_text", "curl -X POST $url/api/conversations/${c.id()}/inject -d '{\"text\":\"…\"}'")
            remote[c.id()] = r; json(r)
        }
        route("GET", "api/cloud/users/search") { c ->
            val q = c.query("q").orEmpty().lowercase()
            json(JSONObject().put("users", JSONArray(users.filter { q in it.optString("name").lowercase() || q in it.optString("email").lowercase() })))
        }
        route("GET", "plugins/ask-mode/ui/ask.json") {
            json(JSONObject().put("label", "Hỏi").put("sf_symbol", "questionmark.circle").put("prefix", "[Hỏi trước khi làm] ").put("suffix", "").put("default_on", false))
        }
        // AGSMem: prompts since the last distill count toward the threshold; distilling files them as entries.
        route("GET", "api/agsmem/counter") { c ->
            val id = convId(c)
            json(JSONObject().put("count", memSince[id] ?: 0).put("threshold", 10).put("dang_chay", false).put("bat", id !in memOff))
        }
        route("GET", "api/agsmem/conv-bat") { c -> json(JSONObject().put("bat", convId(c) !in memOff)) }
        route("POST", "api/agsmem/conv-bat") { c -> val id = convId(c); if (c.json().optBoolean("bat")) memOff -= id else memOff += id; json(JSONObject().put("bat", id !in memOff)) }
        route("POST", "api/agsmem/chung-cat") { c ->
            val id = convId(c)
            val mine = prompts.filter { it.optInt("conversation_id") == id }.takeLast(memSince[id] ?: 0)
            if (mine.isEmpty()) return@route json(JSONObject().put("ok", true).put("ly_do", "khong_co_luot"))
            val topic = memTopics.firstOrNull { it.optInt("sys_kind") == 0 } ?: JSONObject().put("id", 1).put("parent_id", 0).put("name", "Chung").also { memTopics += it }
            val banGhi = mine.map { p ->
                memEntries += JSONObject().put("id", memEntries.size + 1).put("topic", topic.getInt("id")).put("prompt", p.getString("prompt")).put("created", System.currentTimeMillis() / 1000.0)
                JSONObject().put("id", memEntries.size).put("topic_id", topic.getInt("id")).put("duong", topic.getString("name")).put("tom_luoc", p.getString("prompt"))
            }
            memSince[id] = 0
            // Each distill is one run of the conversation, told on the events socket.
            val lan = JSONObject().put("id", memRuns.size + 1).put("conv", id).put("at", System.currentTimeMillis() / 1000).put("so_luot", mine.size)
                .put("so_ban_ghi", banGhi.size).put("ban_ghi", JSONArray(banGhi)).also { memRuns += it }
            event(JSONObject().put("type", "agsmem:ket-qua").put("id", lan.getInt("id")).put("conv", id).put("n", banGhi.size).put("m", mine.size).put("so_nhanh", 1))
            json(JSONObject().put("ok", true))
        }
        route("GET", "api/agsmem/ket-qua") { c ->
            val truoc = c.query("truoc")?.toIntOrNull() ?: Int.MAX_VALUE
            val mine = memRuns.filter { it.getInt("conv") == convId(c) && it.getInt("id") < truoc }.reversed()
            val n = c.query("gioi_han")?.toIntOrNull() ?: 10
            json(JSONObject().put("danh_sach", JSONArray(mine.take(n))).put("con_nua", mine.size > n))
        }
        route("GET", "api/cloud/agsmem/branch") {
            json(JSONObject().put("branch", JSONObject().put("id", 1).put("topic_main", "Bộ nhớ").put("sys_topics", JSONObject().put("3", 9)).put("presets", JSONArray())))
        }
        route("GET", "api/cloud/agsmem/topics") { json(JSONObject().put("topics", JSONArray(memTopics))) }
        route("PUT", "api/cloud/agsmem/topics") { c ->
            val next = c.json().getJSONArray("topics")
            memTopics.clear()
            for (i in 0 until next.length()) next.getJSONObject(i).let { t -> if (t.optInt("id") == 0) t.put("id", 100 + i + memEntries.size); memTopics += t }
            json(JSONObject().put("ok", true))
        }
        route("GET", "api/cloud/agsmem/counts") { json(JSONObject().put("counts", JSONObject(memEntries.groupingBy { it.getInt("topic").toString() }.eachCount()))) }
        route("GET", "api/cloud/agsmem/unseen") { json(JSONObject().put("theo_nhanh", JSONObject())) }
        route("GET", "api/cloud/agsmem/entries") { c -> json(JSONObject().put("entries", memPage(memEntries.filter { it.optString("topic") == c.query("topic") }.reversed()))) }
        route("GET", "api/cloud/agsmem/tim") { c ->
            val q = c.query("q").orEmpty().lowercase()
            json(JSONObject().put("items", JSONArray(memEntries.filter { q in it.optString("prompt").lowercase() }.map {
                JSONObject().put("nguon", "ban_ghi").put("doan", it.optString("prompt")).put("entry_id", it.get("id")).put("topic_id", it.get("topic"))
                    .put("topic", memTopics.firstOrNull { t -> t.optInt("id") == it.getInt("topic") }?.optString("name"))
            })))
        }
        route("GET", "api/cloud/prompts/ags_sos_nap_ngu_canh") { MockResponse().setBody("Đọc lại ngữ cảnh cuộc chat rồi làm tiếp.") }
        // AGS FREE: rotation rules, the source chain per conversation, and on/off/rotate/back.
        route("GET", "api/ags-free/luat") { json(JSONObject().put("he_thong", JSONArray().put("429 Too Many Requests")).put("luat", JSONArray(freeRules))) }
        route("POST", "api/ags-free/luat(/sua|/xoa)?") { c ->
            val b = c.json()
            when (c.params[0]) {
                "/xoa" -> freeRules.removeAll { it.optString("id") == b.optString("id") }
                "/sua" -> freeRules.firstOrNull { it.optString("id") == b.optString("id") }?.let { r -> b.keys().forEach { r.put(it, b.get(it)) } }
                else -> freeRules += b.put("id", "r${freeRules.size + 1}")
            }
            json(JSONObject().put("ok", true))
        }
        route("GET", "api/capabilities") {
            json(JSONObject().put("chuoi_model_mac_dinh", JSONObject().put("dong", JSONObject().put("tu_dong_fallback", true).put("tu_xoay_luon", JSONArray())))
                .put("ags_free_agent_playlist_enabled", false))
        }
        route("GET", "api/ags-free/chuoi") { c -> json(JSONObject().put("chuoi", freeChain[convId(c)] ?: "free")) }
        route("POST", "api/ags-free/chuoi") { c -> freeChain[convId(c)] = c.json().optString("chuoi"); json(JSONObject().put("ok", true)) }
        route("POST", "api/ags-free/goi") { c ->
            val chip = freeOf(convId(c))
            val models = listOf("openai/gpt-oss-20b:free", "qwen/qwen3-coder:free")
            val bao = when (c.json().optString("viec")) {
                "bat" -> { chip.put("bat", true).put("model", models[0]); "Đã bật AGS FREE" }
                "tat" -> { chip.put("bat", false); "Đã tắt AGS FREE" }
                else -> { chip.put("model", models[(models.indexOf(chip.optString("model")) + 1).mod(models.size)]); "Đã đổi model" }
            }
            event(chip)
            json(JSONObject(chip.toString()).put("thong_bao", bao))
        }
        // "Đơn tuyến": on/off, default for new chats, the model it runs on, and its tasks.
        route("POST", "api/don-tuyen") { c ->
            val chip = donOf(convId(c))
            when (c.json().optString("viec")) {
                "bat" -> chip.put("bat", true); "tat" -> chip.put("bat", false)
                "mac_dinh" -> chip.put("mac_dinh", c.json().optBoolean("mac_dinh"))
            }
            event(chip); json(chip)
        }
        route("GET", "api/don-tuyen/gear") { c -> json(donGear(convId(c))) }
        route("POST", "api/don-tuyen/gear") { c -> donTuyenModel[convId(c)] = c.json().optString("id"); json(donGear(convId(c))) }
        route("POST", "api/don-tuyen/task") { c -> json(donGear(convId(c))) }
        route("GET", "api/cloud/prompts") { c -> json(promptPage(c)) }
        route("PUT", "api/cloud/prompts/(\\d+)/fav") { c -> setPromptFav(c) }
    }

    /** The prompts sent here, newest first, one page before before_id (0 = the newest), filtered by chat, project or ♥. */
    fun promptPage(c: Call): JSONObject {
        val conv = c.query("conversation_id")?.toIntOrNull(); val proj = c.query("project_id")?.toIntOrNull()
        val before = c.query("before_id")?.toIntOrNull()?.takeIf { it > 0 } ?: Int.MAX_VALUE
        val list = prompts.filter { (conv == null || it.optInt("conversation_id") == conv) && (proj == null || it.optInt("project_id") == proj) &&
            (c.query("fav") != "true" || it.optBoolean("is_fav")) }.reversed()
        val page = list.filter { it.getInt("id") < before }.take(c.query("limit")?.toIntOrNull() ?: 50)
        val more = page.isNotEmpty() && list.last() !== page.last()
        return JSONObject().put("prompts", JSONArray(page)).put("count", prompts.size).put("match_count", list.size)
            .put("fav_count", prompts.count { it.optBoolean("is_fav") }).put("has_more", more)
            .put("next_before_id", if (more) page.last().getInt("id") else 0)
    }

    /** Marks or unmarks one prompt as a favourite (♥): {is_fav}. */
    fun setPromptFav(c: Call): MockResponse {
        val p = prompts.firstOrNull { it.getInt("id") == c.id() } ?: return errorJson(404, "Không có prompt")
        p.put("is_fav", c.json().optBoolean("is_fav"))
        return json(JSONObject().put("id", c.id()).put("is_fav", p.getBoolean("is_fav")))
    }

    private fun donGear(id: Int) = JSONObject().put("co_gear", true)
        .put("model", JSONObject().put("id", donTuyenModel[id] ?: "claude-sonnet").put("ds", JSONArray().put("claude-sonnet").put("claude-haiku")))
        .put("task", JSONObject().put("ds", JSONArray()))

    /** A mono 16-bit WAV of [samples] zero samples at 8 kHz. */
    private fun silenceWav(samples: Int): ByteArray = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(samples * 2).array()

    /** Answers what the app sends on a terminal socket; every socket of the conversation sees the new screen. */
    private inner class TermSocket(val id: Int) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            synchronized(this@AgsHostServer) { sockets.getOrPut(id) { mutableListOf() } += webSocket }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@AgsHostServer) { sockets[id]?.remove(webSocket); gomSockets -= webSocket }
            webSocket.close(1000, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) { synchronized(this@AgsHostServer) {
            val o = runCatching { JSONObject(text) }.getOrNull() ?: return
            val t = terms.getOrPut(id) { Term() }
            when (o.optString("type")) {
                "hello" -> {
                    webSocket.send(JSONObject().put("type", "ready").put("mode", "gotmux").put("proto", 1)
                        .put("cols", t.cols).put("rows", t.rows).toString())
                    webSocket.send(t.screen())
                    if (gominal && "gominal_khung" in o.optJSONArray("caps").toString()) {
                        gomSockets += webSocket; webSocket.send(t.khung()); webSocket.send(coOf(id, t, "gominal_co"))
                    }
                    return
                }
                "gominal_khung" -> { webSocket.send(t.khung()); return }
                "history" -> { webSocket.send(t.history(o.optInt("from"), o.optInt("n", 200))); return }
                "resize" -> {
                    // A pinned terminal keeps its pinned size.
                    if (id !in pins) { t.cols = o.optInt("cols", t.cols).coerceAtLeast(1); t.rows = o.optInt("rows", t.rows).coerceAtLeast(1) }
                    webSocket.send(JSONObject().put("type", "resize_ok").put("req_id", o.optString("req_id"))
                        .put("cols", t.cols).put("rows", t.rows).toString())
                }
                // Pin ("ghim", or "resume" after a reconnect) holds the terminal at the claimed size for its owner;
                // "bo" lets it go. The ack carries the request's id and the size.
                "resize_claim" -> {
                    val bo = o.optString("op") == "bo"
                    if (bo) pins -= id else {
                        t.cols = o.optInt("cols", t.cols).coerceAtLeast(1); t.rows = o.optInt("rows", t.rows).coerceAtLeast(1)
                        pins[id] = JSONObject().put("owner", o.optString("owner")).put("cols", t.cols).put("rows", t.rows)
                    }
                    webSocket.send(JSONObject().put("type", "ghim").put("req_id", o.optString("req_id")).put("cols", t.cols).put("rows", t.rows)
                        .also { if (bo) it.put("code", "bo") }.toString())
                }
                // The gominal menu's pin: "ghim" holds the size for its owner, as resize_claim does; "bo" lets the
                // owner's pin go (anyone's, forced: ep). Acked to the sender; every gominal socket is told the new state.
                "gominal_ghim" -> {
                    val owner = o.optString("owner")
                    if (o.optString("op") == "ghim") pins[id] = JSONObject().put("owner", owner).put("cols", t.cols).put("rows", t.rows)
                    else if (o.optBoolean("ep") || pins[id]?.optString("owner") == owner) pins -= id
                    webSocket.send(coOf(id, t, "gominal_ghim"))
                    sockets[id]?.filter { it in gomSockets }?.forEach { it.send(coOf(id, t, "gominal_co")) }
                    return
                }
                // The wheel: n rows back (PPage) or forward (NPage), within its history.
                "gominal_banh_xe" -> t.cuon = (t.cuon + o.optInt("n") * (if (o.optString("huong") == "PPage") 1 else -1))
                    .coerceIn(0, maxOf(0, t.wrapped().size - t.rows))
                // A jump to the prompt before ("truoc") or after ("sau") row tu; not found, it stays at tu.
                "gominal_nhay" -> {
                    val tu = o.optInt("tu")
                    val dong = t.promptRows().let { r -> if (o.optString("id") == "sau") r.firstOrNull { it > tu } else r.lastOrNull { it < tu } }
                    webSocket.send(JSONObject().put("type", "gominal_nhay").put("text", o.optString("id")).put("tim", dong != null)
                        .put("dong", dong ?: tu).toString())
                    return
                }
                "prompt" -> {
                    val text = o.optString("text")
                    // This host knows no slash commands: it answers each with an error banner.
                    if (text.startsWith("/")) {
                        val cmd = text.substringBefore(' ')
                        webSocket.send(JSONObject().put("type", "slash").put("v", 1).put("cmd", cmd)
                            .put("banner", JSONObject().put("text", "Máy này không có lệnh $cmd").put("tone", "error")).toString())
                        return
                    }
                    t.promptLines += t.lines.lastIndex
                    t.type(text + "\n")
                    val cv = convs.getValue(id)
                    prompts += JSONObject().put("id", prompts.size + 1).put("conversation_id", id).put("project_id", cv.getInt("project_id"))
                        .put("agent_id", cv.optString("agent_id")).put("prompt", text).put("at", java.time.Instant.now().toString())
                    memSince[id] = (memSince[id] ?: 0) + 1
                    webSocket.send(JSONObject().put("type", "prompt.accepted").put("prompt_id", prompts.size).toString())
                }
                "input" -> t.type(String(Base64.getDecoder().decode(o.optString("data")), Charsets.UTF_8))
                "paste" -> t.type(o.optString("text"))
                "key" -> t.type(when (val k = o.optString("text")) {
                    "Enter" -> "\n"; "BSpace" -> "\b"; "Tab" -> "\t"; "C-c" -> "^C"; "Escape" -> "^["
                    "y", "n", "a", "/", "1", "2", "3" -> k
                    else -> return
                })
                else -> return
            }
            show(id, t)
        } }
    }

    /** A gated host sends every request without its gate cookie to the gate, as a redirect. */
    override fun guard(request: RecordedRequest, path: String): MockResponse? {
        if (password == null || path == "__gate/login") return null
        val cookies = request.getHeader("Cookie").orEmpty().split(';').map { it.trim() }
        if (cookies.any { it.startsWith("ags_gate=") && it.removePrefix("ags_gate=") in gateSessions }) return null
        return MockResponse().setResponseCode(302).setHeader("Location", "/__gate/login?next=/$path")
    }

    /** Adds this host to the app's own server list (a direct server, or a gated one) and selects it. */
    fun pointApp(ctx: Context, name: String = "Máy thử"): ConvTarget {
        val gated = password != null
        val store = AgentServerStore(ctx)
        store.upsert(AgentServer("host-standin", name, url, if (gated) AgentServer.Kind.gate else AgentServer.Kind.direct))
        val target = if (gated) ConvTarget.Gate(url, name) else ConvTarget.Direct(url, name)
        store.select(target)
        return target
    }
}
