package com.selvalio.ags.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.HostClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Ảnh đại diện (avatar) của agent, lấy từ AGS (`api/agents/lietke` → `agents[].avatar_url`),
 * cache theo `agent_id`. Hỗ trợ 2 nguồn:
 *  - **host-path** (`/uploads/…`): lấy qua [HostClient].
 *  - **URL tuyệt đối** (`http://…`, `https://…`): tải trực tiếp qua OkHttp của phiên.
 */
object AgentAvatarStore {
    /** agent_id (lowercase) → ảnh đã decode. */
    var images by mutableStateOf<Map<String, Bitmap>>(emptyMap())
        private set

    /** key ("<target.cacheKey>#<agent_id>") → avatar_url đã tải; URL đổi ⇒ tải lại. */
    private val loadedUrl = ConcurrentHashMap<String, String>()

    /** target.cacheKey → mốc làm tươi lần trước: gọi `lietke` tối đa mỗi [REFRESH_INTERVAL_MS]. */
    private val lastRefresh = ConcurrentHashMap<String, Long>()

    /** Không tải lại `lietke` quá mỗi khoảng này. */
    private const val REFRESH_INTERVAL_MS = 60_000L

    private val io = Executors.newCachedThreadPool()

    /** Rút (agent_id, avatar_url) khớp từ một JSON trả về của `lietke`. */
    fun parse(raw: String): List<Pair<String, String>> {
        // Malformed JSON yields an empty list, so ingest then only re-stamps lastRefresh.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyList()
        val arr = json.optJSONArray("agents") ?: return emptyList()
        val out = mutableListOf<Pair<String, String>>()
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            val id = a.optString("id", "")
            val url = a.optString("avatar_url", "")
            // Ids are lowercased to match imageFor lookups. Entries lacking id or avatar_url are
            // skipped, and duplicates are kept in order.
            if (id.isNotEmpty() && url.isNotEmpty()) out += id.lowercase() to url
        }
        return out
    }

    /**
     * Có cần tải ảnh đại diện cho agent này không? Không tải nếu agent đã có ảnh asset sẵn
     * ([hasBundled]) hoặc URL này đã được tải cho cùng [key].
     */
    fun needsFetch(key: String, url: String, hasBundled: Boolean, loaded: Map<String, String>): Boolean =
        !hasBundled && loaded[key] != url

    /** URL tuyệt đối v.s. host-path: `https://…` đi thẳng; đường dẫn uploads qua [HostClient]. */
    fun isAbsolute(url: String): Boolean =
        url.startsWith("http://") || url.startsWith("https://")

    /** Ảnh của agent (hoặc null nếu chưa tải xong / không có). */
    fun imageFor(agentId: String?): Bitmap? = agentId?.lowercase()?.takeIf { it.isNotEmpty() }?.let { images[it] }

    /** Agent có ảnh sẵn để hiển thị không? */
    fun hasImage(agentId: String?): Boolean = imageFor(agentId) != null

    /** Gieo sẵn một ảnh cho agent (vd bitmap asset) để [hasImage] thấy ảnh ngay. Ghi đè ảnh cũ nếu có. */
    fun seedBitmap(agentId: String, bmp: Bitmap) {
        val key = agentId.lowercase()
        if (key.isNotEmpty()) synchronized(this) { images = images + (key to bmp) }
    }

    /**
     * Rút avatar từ JSON `lietke` và nạp vào [images], tải + decode ở IO. No-op nếu JSON hỏng.
     *  - [hasBundledCheck]: agent có ảnh tĩnh sẵn trong asset hay không — nếu có thì không tải.
     *  - URL tuyệt đối tải thẳng; host-path (`/uploads/…`) qua [HostClient]. Bỏ qua nếu URL đã tải.
     *    Cập nhật [images] qua bản map mới để Compose re-render.
     */
    fun ingest(
        ctx: Context,
        raw: String,
        target: ConvTarget,
        session: AGSSession,
        hasBundledCheck: (String) -> Boolean,
    ) {
        // Đánh dấu lần lấy mẫu này để [refresh] tính throttle từ đây.
        lastRefresh[target.cacheKey] = System.currentTimeMillis()
        val app = ctx.applicationContext
        for ((id, url) in parse(raw)) {
            // The key includes the target, so the same agent on another target is fetched on its
            // own.
            val key = "${target.cacheKey}#$id"
            if (!needsFetch(key, url, hasBundledCheck(id), loadedUrl)) continue
            loadedUrl[key] = url // đặt trước khi tải: tránh tải song song cùng 1 url
            io.execute {
                // Absolute: tải thẳng qua OkHttp của phiên. Host-path: qua HostClient.
                // execute() đồng bộ — đây đã là nhánh IO.
                val bytes = runCatching {
                    if (isAbsolute(url)) {
                        // A non-2xx response gives null bytes and is treated as a failed load.
                        session.http.client.newCall(
                            Request.Builder().url(url).get().build()
                        ).execute().use { r -> if (r.isSuccessful) r.body?.bytes() else null }
                    } else {
                        // Leading slash dropped, e.g. "/uploads/a.png" becomes "uploads/a.png".
                        HostClient(app, session, target).bytes(url.removePrefix("/"))
                    }
                }.getOrNull()
                // decodeByteArray returns null for undecodable bytes, which clears the mark below
                // so a later ingest retries.
                val bmp = bytes?.let { b -> runCatching { BitmapFactory.decodeByteArray(b, 0, b.size) }.getOrNull() }
                // Tải/decode hỏng: bỏ dấu đã tải để lần sau thử lại.
                if (bmp != null) synchronized(this) { images = images + (id to bmp) } else loadedUrl.remove(key, url)
            }
        }
    }

    /**
     * Gọi `lietke` (host) rồi nạp avatar qua [ingest]. No-op nếu gọi lỗi.
     * Throttle: không gọi lại trong vòng [REFRESH_INTERVAL_MS] của cùng [target].
     */
    fun refresh(
        ctx: Context,
        target: ConvTarget,
        session: AGSSession,
        hasBundledCheck: (String) -> Boolean,
    ) {
        val now = System.currentTimeMillis()
        val last = lastRefresh[target.cacheKey]
        // With last = 10_000 and now = 50_000, the gap of 40_000 is under 60_000, so this is
        // skipped. At now = 70_000 it runs. A clock that moves backwards also skips.
        if (last != null && now - last < REFRESH_INTERVAL_MS) return
        // Đánh dấu trước ở luồng gọi: lần refresh gọi chồng (cùng cacheKey) bị throttle ngay.
        lastRefresh[target.cacheKey] = now
        val app = ctx.applicationContext
        io.execute {
            // A failed call keeps the new stamp, so the retry waits a full interval.
            val raw = runCatching { HostClient(app, session, target).rawGet("api/agents/lietke") }.getOrNull()
                ?: return@execute // gọi lỗi → không làm tươi ảnh
            // ingest stamps lastRefresh again, slightly later than now.
            ingest(app, raw, target, session, hasBundledCheck)
        }
    }
}
