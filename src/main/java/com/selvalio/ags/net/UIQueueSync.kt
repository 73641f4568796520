package com.selvalio.ags.net

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.UIQueueItem
import com.selvalio.ags.data.ViewItem
import com.selvalio.ags.data.ViewShow
import com.selvalio.ags.data.ViewerCenter
import com.selvalio.ags.data.ViewerLogic
import com.selvalio.ags.util.str

import java.util.Collections
import java.util.HashSet

import org.json.JSONObject

/**
 * Đồng bộ hàng đợi UI ↔ trình-xem:
 *   • refresh: nạp hàng đợi, chỉ giữ bản MỚI NHẤT cho mỗi đường dẫn (latestPerPath).
 *   • catchUp: mở bài mới về, đánh dấu đã bắt để không mở lại.
 *   • syncViews: tải lại hàng đợi rồi mở mục mới nhất.
 *   • open: bóc item → prepare (xin url, gắn goto) — lỗi riêng từng mã để gọi hiện tin.
 * `catchingUp` là cờ chống chồng lượt catch-up.
 */
object UIQueueSync {
    /**
     * Cleared in the finally block, so early returns and exceptions from refresh or open always
     * release it.
     */
    @Volatile
    private var catchingUp = false
    /** Món đã catch-up trong phiên — không mở lại lần nữa. */
    private val popped: MutableSet<Long> = Collections.synchronizedSet(HashSet())

    /** Tải hàng đợi + latestPerPath + nạp ViewerCenter.history; rỗng khi lỗi mạng/auth. */
    fun refresh(ctx: Context, session: AGSSession, conv: Int): List<UIQueueItem> {
        // On any failure, history is left untouched and an empty list is returned, so callers
        // cannot tell an error from an empty queue.
        val page = runCatching { UIQueueClient.load(ctx, session, conv) }.getOrNull() ?: return emptyList()
        val recent = ViewerLogic.latestPerPath(page.items)
        ViewerCenter.setHistory(recent, conv.toString())
        return recent
    }

    /** Tải lại hàng đợi rồi mở mục mới nhất trong trình-xem (lỗi thì bỏ qua). Trả true khi đã mở. */
    fun syncViews(ctx: Context, session: AGSSession, t: ConvTarget, conv: Int): Boolean {
        val newest = refresh(ctx, session, conv).firstOrNull() ?: return false
        // Open errors, including OpenError, are swallowed here, so nothing is shown.
        val v = runCatching { open(newest, t, ctx, session, conv) }.getOrNull() ?: return false
        ViewerCenter.open(v)
        return true
    }

    /** Mở bài mới về — cờ-chống-chồng chống bài vừa tới bị mở đúp. Trả true khi đã mở. */
    fun catchUp(ctx: Context, session: AGSSession, t: ConvTarget, conv: Int): Boolean {
        synchronized(this) {
            if (catchingUp) return false
            catchingUp = true
        }
        try {
            val todo = ViewerLogic.toCatchUp(refresh(ctx, session, conv), popped)
            // Ids are marked before opening, so an item whose open fails is not retried; the set
            // lives only as long as this object.
            popped.addAll(todo.map { it.id }) // đánh dấu trước khi mở — chỉ trong phiên
            val newest = todo.firstOrNull() ?: return false
            // Chỉ mở khi hội-thoại vẫn là hiện-tại.
            if (ViewerCenter.activeConv != conv.toString()) return false
            val v = runCatching { open(newest, t, ctx, session, conv) }.getOrNull() ?: return false
            ViewerCenter.open(v)
        } finally {
            catchingUp = false
        }
        // Reached only after an item was actually opened.
        return true
    }

    /** Báo server đã đóng — best-effort, luồng nền, lỗi nuốt. */
    fun reportClose(ctx: Context, session: AGSSession, t: ConvTarget, conv: String, path: String? = null) {
        // Each call starts its own thread, and the result is never observed.
        Thread { runCatching { HostClient(ctx, session, t).viewCloseRaw(conv, path) } }.start()
    }

    /** Cặp chờ ghép (api/ghep-noi/cho) → ViewItem dạng form (bỏ qua phần tử thiếu path).
        Trả null khi mạng rớt/parse lỗi. */
    fun pendingPairs(ctx: Context, session: AGSSession, t: ConvTarget, conv: Int): List<ViewItem>? {
        val raw = runCatching { HostClient(ctx, session, t).rawGet("api/ghep-noi/cho?conv=$conv") }.getOrNull()
            ?: return null
        val items = runCatching { JSONObject(raw).optJSONArray("items") }.getOrNull() ?: return null
        val out = ArrayList<ViewItem>()
        for (i in 0 until items.length()) {
            val o = items.optJSONObject(i) ?: continue
            val path = str(o, "path"); if (path.isEmpty()) continue
            out.add(ViewItem.fromShow(ViewShow(
                name = path.substringAfterLast('/'), ext = ".jsonf", kind = "form", size = 0, url = "",
                path = path, content = null, goto = null, conv = conv.toString(),
                title = str(o, "title").ifEmpty { null }, heThong = true,
            )))
        }
        return out
    }

    /** Hỏi server các đường dẫn còn tồn tại; null khi lỗi. */
    fun probeExists(ctx: Context, session: AGSSession, t: ConvTarget, paths: List<String>): Map<String, Boolean>? {
        // With nothing left after dropping empty and duplicate paths, no request is sent and an
        // empty map is returned, not null.
        val uniq = paths.filter { it.isNotEmpty() }.distinct(); if (uniq.isEmpty()) return emptyMap()
        return runCatching { HostClient(ctx, session, t).viewExists(uniq) }.getOrNull()
    }

    // ── Lấy url cho 1 tệp (với đường dẫn THÔ). Máy ĐÃ-GỬI → báo close + DaGui. ──
    fun prepare(ctx: Context, session: AGSSession, t: ConvTarget, path: String, conv: String,
                title: String = "", goto: String = "", nameHint: String? = null, kindHint: String? = null,
                heThong: Boolean? = null): ViewItem {
        if (path.isEmpty()) throw OpenError.NoPath
        val raw = try {
            HostClient(ctx, session, t).rawPost("api/view", JSONObject()
                .put("path", path).put("goto", goto).put("conv", conv).put("prepare", true).put("title", title).toString())
        } catch (e: HostClient.HostException) {
            // Both 404 and 403 mean the file is gone; any other host error is rethrown unchanged.
            if (e.code == 404 || e.code == 403) throw OpenError.Gone else throw e
        }
        val j = JSONObject(raw)
        if (j.optBoolean("da_gui", false)) {
            // Prefers the server's path for the close report and falls back to the requested path.
            // DaGui is thrown even when the report fails, since the report runs in the background.
            val p = str(j, "path"); reportClose(ctx, session, t, conv, p.ifEmpty { path }); throw OpenError.DaGui
        }
        val url = str(j, "url"); if (url.isEmpty()) {
            val err = str(j, "error"); throw OpenError.Failed(err.ifEmpty { "Máy không trả được tệp" })
        }
        val name = str(j, "name").ifEmpty { nameHint ?: "tệp" }
        // When the server gives no ext, it comes from the name: "Main.KT" gives ".kt", and a name
        // without a dot gives ".". The title falls back from the server's value to the caller's,
        // and is null if both are empty.
        return ViewItem.fromShow(ViewShow(
            name = name,
            ext = str(j, "ext").ifEmpty { "." + name.substringAfterLast('.', "").lowercase() },
            kind = str(j, "kind").ifEmpty { kindHint ?: "code" },
            size = j.optInt("size"), url = url,
            path = str(j, "path").ifEmpty { path },
            content = if (j.has("content") && !j.isNull("content")) j.optString("content") else null,
            goto = goto.ifEmpty { null }, conv = conv,
            title = str(j, "title").ifEmpty { title }.ifEmpty { null },
            heThong = heThong,
        ))
    }

    /** Bóc tham số của item rồi prepare; he_thong chỉ truyền khi true. */
    fun open(it: UIQueueItem, t: ConvTarget, ctx: Context, session: AGSSession, conv: Int): ViewItem {
        val a = it.args
        return prepare(
            ctx, session, t, str(a, "path"), conv.toString(), str(a, "title"), str(a, "goto"),
            str(a, "name").ifEmpty { null }, str(a, "kind").ifEmpty { null },
            if (a.optBoolean("he_thong", false)) true else null,
        )
    }

    /** Lỗi riêng từng mã — gọi hiện-tin lấy .message thẳng. */
    sealed class OpenError(msg: String) : Exception(msg) {
        object Gone : OpenError("Tệp không còn trên máy")
        class Failed(m: String) : OpenError(m)
        object NoPath : OpenError("Mục này không kèm đường dẫn tệp")
        object DaGui : OpenError("Form đã Lưu và gửi — không bung lại")
    }
}
