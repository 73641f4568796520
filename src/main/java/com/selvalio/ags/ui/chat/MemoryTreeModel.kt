/*
 * Holds Compose-observable state for one memory branch (its topic tree, per-topic counts, paged
 * entries and search hits) together with the network calls that fill and edit it. load() reads the
 * branch, then its topics, counts and unseen counts, and publishes them together on the main
 * thread. Every tree edit goes through editTree, which reads the raw topic JSON, lets a MemTree
 * function change it, sends the whole list back with PUT and then reloads. Reads prefer the server
 * when logged in and fall back to a HostClient on the target machine; writes follow the same order
 * through call(). Entries, edits and search do nothing useful until load() has set branchId, and
 * mock mode swaps the network for fixed sample data.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.util.str
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * State + mạng của cây bộ nhớ: nhánh, bản ghi trong nhánh, tìm kiếm.
 */
class MemoryTreeModel(
    private val ctx: Context,
    private val session: AGSSession,
    /** Máy đích cho HostClient; null thì chỉ đi qua máy chủ. */
    private val target: ConvTarget?,
    private val mock: Boolean = false,
) {
    /** HostClient tới máy đích, nếu có. */
    private fun host(): HostClient? = target?.let { HostClient(ctx, session, it) }

    /**
     * Blocking request, so callers wrap it in Dispatchers.IO. The leading slash is stripped before
     * building the endpoint, a JSON body is attached only when json is given, and a response
     * without a body yields "".
     */
    private fun cloudCall(method: String, path: String, json: JSONObject? = null): String {
        val b = session.http.authorizedBuilder(AGSAuthConfig.endpoint(ctx, path.removePrefix("/")))
        val req = (if (json != null) b.method(
            method, json.toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
        ) else b.method(method, null)).build()
        return session.http.client.newCall(req).execute().use { r ->
            val txt = r.body?.string() ?: ""
            // On a non-2xx status, throws with the code and appends the body's non-empty "error"
            // field after a dash; e.g. 403 with {"error":"x"} gives "Máy chủ trả lỗi 403 — x". A
            // body that is not JSON adds nothing.
            if (!r.isSuccessful) throw MemEditError("Máy chủ trả lỗi ${r.code}" +
                (runCatching { JSONObject(txt).str("error") }.getOrDefault("")
                    .takeIf { it.isNotEmpty() }?.let { " — $it" } ?: ""))
            txt
        }
    }

    /** GET: chưa đăng nhập thì hỏi host; không thì hỏi máy chủ, lỗi mới về host. */
    private fun hostGet(path: String): String {
        val h = host()
        val rel = MemTree.hostPath(path)
        // The host is used first only when not logged in and the path maps to a host path; if
        // hostPath returns null, the cloud call is still tried.
        if (!session.canCallServer && h != null && rel != null) return h.rawGet(rel)
        return try {
            cloudCall("GET", path)
        } catch (e: Exception) {
            // A cloud failure falls back to the host only when both the host and the mapped path
            // exist; otherwise the original exception propagates.
            if (h != null && rel != null) h.rawGet(rel) else throw e
        }
    }

    /** Gọi máy chủ khi đăng nhập, lỗi (hoặc chưa đăng nhập) mới về host. */
    private fun call(method: String, path: String, json: JSONObject? = null): String {
        // The cloud error is kept so that, when no host route exists, the caller sees the server's
        // real error instead of the generic login message.
        var cloudError: Exception? = null
        if (session.canCallServer) {
            try { return cloudCall(method, path, json) } catch (e: Exception) { cloudError = e }
        }
        val h = host()
        val rel = MemTree.hostPath(path)
        if (h == null || rel == null) {
            // The login message is only reached when not logged in and there is no host route.
            throw (cloudError
                ?: MemEditError("Cần đăng nhập tài khoản để sửa cây"))
        }
        // The host receives the same method and the JSON body as a raw string.
        return h.rawRequest(method, rel, json?.toString())
    }

    /**
     * Setters are internal so the UI can read but not change this state; mutableStateOf makes
     * every assignment trigger recomposition.
     */
    var branchName by mutableStateOf("Bộ nhớ"); internal set
    var branchId by mutableStateOf<String?>(null); internal set
    var trashId by mutableStateOf<String?>(null); internal set
    /**
     * Topics are replaced as whole lists, never mutated in place, so Compose notices the change.
     */
    var topics by mutableStateOf<List<MemTopic>>(emptyList()); internal set
    /**
     * Keyed by topic id; a missing id reads as 0 through count().
     */
    var counts by mutableStateOf<Map<String, Int>>(emptyMap()); internal set
    var unseen by mutableStateOf<Map<String, Int>>(emptyMap()); internal set
    var loading by mutableStateOf(false); internal set
    var error by mutableStateOf<String?>(null); internal set

    // ── Bản ghi trong nhánh ────────────────────────────────────────────
    var entries by mutableStateOf<Map<String, List<MemEntry>>>(emptyMap()); internal set
    /**
     * Per-topic cursor for the next older page; no key means there are no more pages.
     */
    var nextBefore by mutableStateOf<Map<String, String>>(emptyMap()); internal set
    /**
     * Topic ids with an entry request in flight, used to block duplicate loads.
     */
    var entryLoading by mutableStateOf<Set<String>>(emptySet()); internal set

    // ── Tìm nghĩa ──────────────────────────────────────────────────────
    var hits by mutableStateOf<List<MemHit>>(emptyList()); internal set
    var searching by mutableStateOf(false); internal set

    /**
     * Sets error instead of throwing; all failures end up in error, and loading is cleared in
     * finally.
     */
    suspend fun load() {
        if (mock) { loadMock(); return }
        // Without a login or a target there is no route at all, so nothing is requested.
        if (!session.canCallServer && target == null) {
            error = "Cần đăng nhập tài khoản"
            return
        }
        loading = true
        try {
            withContext(Dispatchers.IO) {
                val b = org.json.JSONObject(hostGet("/api/app/agsmem/branch")).optJSONObject("branch")
                // A missing or unparsable branch leaves bid null and triggers the early exit
                // below.
                val bid = b?.let { MemTree.flexId(it, "id") }
                val name = b?.str("topic_main")?.ifEmpty { null } ?: "Bộ nhớ"
                // var because the trash id may instead be found later among the topics.
                var trash = b?.optJSONObject("sys_topics")?.let { MemTree.flexId(it, "3") }
                // With no branch id, only the name and an empty topic list are published;
                // branchId, counts, unseen and error keep their previous values.
                if (bid == null) {
                    withContext(Dispatchers.Main) {
                        branchName = name
                        topics = emptyList()
                    }
                    return@withContext
                }

                val arr = org.json.JSONObject(hostGet("/api/app/agsmem/topics?branch_id=$bid"))
                    .optJSONArray("topics") ?: JSONArray()
                val list = ArrayList<MemTopic>()
                // Items that are not objects, or that parseTopic rejects with null, are skipped.
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { MemTree.parseTopic(it) }?.let { list.add(it) }
                // Nhánh "Đã xoá" có sysKind 3
                if (trash.isNullOrEmpty()) trash = list.firstOrNull { it.sysKind == 3 }?.id

                // Counts are best effort: a network or JSON failure gives an empty map instead of
                // failing the whole load.
                val cnt = runCatching {
                    org.json.JSONObject(hostGet("/api/app/agsmem/counts?branch_id=$bid"))
                        .optJSONObject("counts")?.let { o ->
                            o.keys().asSequence().associateWith { o.optInt(it) }
                        }
                }.getOrNull() ?: emptyMap()

                val un = runCatching {
                    // Unseen counts come from the "theo_nhanh" object and fail soft in the same
                    // way.
                    org.json.JSONObject(hostGet("/api/app/agsmem/unseen?branch_id=$bid"))
                        .optJSONObject("theo_nhanh")?.let { o ->
                            o.keys().asSequence().associateWith { o.optInt(it) }
                        }
                }.getOrNull() ?: emptyMap()

                // All fields are assigned in one main-thread block so the UI never mixes old and
                // new branch data.
                withContext(Dispatchers.Main) {
                    branchId = bid
                    branchName = name
                    trashId = trash
                    topics = list
                    counts = cnt
                    unseen = un
                    error = null
                }
            }
        } catch (e: Exception) {
            // Runs after withContext returns; the message may be null.
            error = e.message
        } finally {
            loading = false
        }
    }

    /**
     * Sample tree with trash id "9", counts for topics 1–3 and two unseen entries in topic "2".
     */
    private fun loadMock() {
        branchId = "1"; branchName = "Bộ nhớ (mock)"; trashId = "9"
        topics = listOf(
            MemTopic("1", null, "AGS Backend và Web", "Mọi thứ về máy chủ", 1, "Bản tóm mẫu của nhánh này.", false, 0, false),
            MemTopic("2", "1", "Quyết định", "Các quyết định đã chốt", 1, null, false, 0, false),
            MemTopic("3", "1", "Bài học", null, 2, "Bài học rút ra: luôn chạy test trước khi báo.", false, 0, false),
            MemTopic("4", null, "Hệ thống", null, 2, null, false, 1, true),
            MemTopic("9", null, "Đã xoá", null, 9, null, false, 3, true),
        )
        counts = mapOf("1" to 12, "2" to 5, "3" to 7)
        unseen = mapOf("2" to 2)
        error = null
    }

    // ── Sửa cây ────────────────────────────────────────────────────────
    /** Đọc cây thô + mã kho. */
    suspend fun rawTopics(): Pair<Int, MutableList<JSONObject>> = withContext(Dispatchers.IO) {
        // branchId must parse as an Int; an unloaded or non-numeric id throws before any request.
        val bid = branchId?.toIntOrNull() ?: throw MemEditError("Chưa đọc được mã kho")
        // Mock returns an empty list, so mock edits only lead to a reload.
        if (mock) return@withContext bid to mutableListOf<JSONObject>()
        // Uses call rather than hostGet, so the read for an edit follows the same route order as
        // the later write.
        val raw = call("GET", "/api/app/agsmem/topics?branch_id=$bid")
        // A body that is not JSON, or one without a "topics" array, is reported as a format error.
        val arr = runCatching {
            org.json.JSONObject(raw)
                .optJSONArray("topics")
        }.getOrNull() ?: throw MemEditError("Không đọc được cây (sai khuôn)")
        val list = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { list.add(it) }
        return@withContext bid to list
    }

    /** Sửa cây, lưu lên server rồi nạp lại. */
    suspend fun editTree(change: (MutableList<JSONObject>) -> Unit) {
        // change mutates the list in place, and the whole list is sent back.
        val (bid, list) = rawTopics()
        change(list)
        if (!mock) withContext(Dispatchers.IO) {
            call("PUT", "/api/app/agsmem/topics",
                JSONObject().put("branch_id", bid).put("topics", JSONArray(list)))
        }
        // Errors from rawTopics or the PUT propagate to the caller, while errors during this
        // reload land in error.
        load()
    }

    suspend fun addChild(parent: String?, name: String) =
        editTree { MemTree.addChild(it, parent, name) }

    suspend fun update(id: String, fields: Map<String, Any?>) =
        editTree { MemTree.update(it, id, fields) }

    suspend fun hardDeleteBranch(id: String) = editTree { MemTree.hardDelete(it, id) }

    /**
     * A null target becomes an empty string for MemTree.reparent.
     */
    suspend fun reparentBranch(id: String, to: String?) =
        editTree { MemTree.reparent(it, id, to.orEmpty()) }

    /**
     * Entries are moved first; if the POST throws, the tree is left unedited. Numeric ids are sent
     * as numbers, others as strings.
     */
    suspend fun mergeBranch(id: String, into: String) {
        if (!mock) withContext(Dispatchers.IO) {
            call("POST", "/api/app/agsmem/entries/move", JSONObject()
                .put("from_topic", id.toIntOrNull() ?: id)
                .put("to_topic", into.toIntOrNull() ?: into)
                .put("ly_do", "gộp nhánh").put("ai_lam", "người dùng"))
        }
        editTree { MemTree.merge(it, id, into) }
    }

    fun children(parent: String?): List<MemTopic> = MemTree.children(topics, parent)
    /**
     * Scans all topics on each call.
     */
    fun hasChildren(t: MemTopic) = topics.any { it.parentId == t.id }

    fun descendants(id: String): Set<String> = MemTree.descendants(topics, id)
    /**
     * False when trashId is null or empty.
     */
    fun isInTrash(id: String) = trashId?.isNotEmpty() == true && MemTree.isUnder(topics, trashId!!, id)
    fun copyPath(t: MemTopic) = MemTree.copyPath(topics, t)

    fun count(t: MemTopic) = counts[t.id] ?: 0
    fun unseenCount(t: MemTopic) = unseen[t.id] ?: 0

    // ── Bản ghi trong nhánh ────────────────────────────────────────────
    suspend fun loadEntries(t: MemTopic, more: Boolean = false) {
        // Does nothing when no branch is loaded, when this topic is already loading, or when
        // entries are cached and more is false.
        val bid = branchId ?: return
        if (t.id in entryLoading) return
        if (!more && !entries[t.id].isNullOrEmpty()) return
        entryLoading = entryLoading + t.id
        try {
            if (!mock) {
                // When more is true but no cursor is stored, the request goes out without a before
                // parameter.
                val before = if (more) nextBefore[t.id] else null
                val url = "/api/app/agsmem/entries?branch_id=$bid&topic=${t.id}&limit=20" +
                    (before?.let { "&before=$it" } ?: "")
                // Failures are swallowed: res is null and cached entries stay unchanged.
                val res = withContext(Dispatchers.IO) { runCatching { hostGet(url) }.getOrNull() }
                res?.let {
                    val root = org.json.JSONObject(it)
                    val arr = root.optJSONArray("entries") ?: JSONArray()
                    val page = ArrayList<MemEntry>()
                    for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { e ->
                        MemTree.parseEntry(e)?.let { ent -> page.add(ent) }
                    }
                    val cur = entries[t.id] ?: emptyList()
                    // A first page replaces the cache; a "more" page is appended to it.
                    entries = entries + (t.id to (if (more) cur + page else page))
                    val nb = MemTree.flexId(root, "next_before")
                    // An empty or missing next_before removes the key, marking the end of paging.
                    nextBefore = if (!nb.isNullOrEmpty()) nextBefore + (t.id to nb) else nextBefore - t.id
                    // Runs only after a page has been parsed.
                    markSeen(t)
                }
            } else {
                // One sample entry timestamped an hour ago, in seconds.
                entries = entries + (t.id to listOf(MemEntry(
                    "${t.id}01", "Prompt mẫu cho nhánh ${t.name}",
                    "Câu trả lời mẫu dài hơn để thấy ba dòng hiển thị trong danh sách bản ghi của nhánh.",
                    System.currentTimeMillis() / 1000.0 - 3600)))
            }
        } finally {
            // Cleared even if parsing throws, so the topic can be loaded again.
            entryLoading = entryLoading - t.id
        }
    }

    /**
     * Skips topics with no unseen entries. Only the server is called, with no host fallback, and a
     * failure is ignored.
     */
    suspend fun markSeen(t: MemTopic) {
        val bid = branchId ?: return
        if (unseenCount(t) <= 0) return
        if (!mock) withContext(Dispatchers.IO) {
            runCatching { cloudCall("POST", "/api/app/agsmem/seen", JSONObject().put("branch_id", bid).put("topic_id", t.id)) }
        }
        // The local count is zeroed even if the server call failed.
        unseen = unseen + (t.id to 0)
    }

    // ── Tìm nghĩa ──────────────────────────────────────────────────────
    suspend fun search(q: String) {
        val term = q.trim()
        val bid = branchId
        // A term under two characters after trimming clears hits without any request.
        if (bid == null || term.length < 2) { hits = emptyList(); return }
        searching = true
        try {
            if (mock) {
                // The return still runs finally, so searching is reset.
                hits = listOf(MemHit("snap", "Bài học", "…luôn chạy test trước khi báo…", null, "3"))
                return
            }
            val res = withContext(Dispatchers.IO) {
                runCatching {
                    // The term is URL-encoded as UTF-8, and at most 12 results are asked for.
                    hostGet("/api/app/agsmem/tim?branch_id=$bid&q=${URLEncoder.encode(term, "UTF-8")}&n=12")
                }.getOrNull()
            }
            // A network or parse failure yields an empty hit list, not an error.
            val arr = res?.let { runCatching { org.json.JSONObject(it).optJSONArray("items") }.getOrNull() }
            val out = ArrayList<MemHit>()
            if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { MemTree.parseHit(it) }?.let { out.add(it) }
            hits = out
        } finally {
            searching = false
        }
    }

}
