package com.selvalio.ags.net

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.UIQueueItem
import com.selvalio.ags.data.UIQueuePage
import com.selvalio.ags.util.str
import kotlin.collections.ArrayList
import kotlin.ranges.coerceIn
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the `api/app/uiqueue` queue: loads pages of view items for a
 * conversation and acknowledges seen items.
 */
object UIQueueClient {

    /**
     * Paging metadata of one uiqueue response. When `has_more` is absent the
     * result is (null, false). Otherwise the cursor is `next_before_id` as a
     * string if `has_more` is true and the id is > 0, else null; the flag is true.
     */
    fun pageMeta(root: JSONObject): Pair<String?, Boolean> {
        // A missing "has_more" means the reply is unpaged, so the flag is false.
        if (!root.has("has_more")) return Pair(null, false)
        val more = root.optBoolean("has_more", false)
        // A null or missing next_before_id counts as 0 and yields no cursor.
        // {"has_more":true,"next_before_id":42} gives ("42", true), and has_more false gives
        // (null, true).
        val before = if (root.has("next_before_id") && !root.isNull("next_before_id"))
            root.optLong("next_before_id") else 0L
        return Pair(if (more && before > 0) before.toString() else null, true)
    }

    fun parse(text: String, kind: String = "view"): UIQueuePage {
        val root = JSONObject(text)
        val arr = root.optJSONArray("items") ?: JSONArray()
        val items = ArrayList<UIQueueItem>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects, or that lack an "args" object or an "id", are skipped
            // silently.
            val o = arr.optJSONObject(i) ?: continue
            val args = o.optJSONObject("args") ?: continue
            if (!o.has("id")) continue
            // Per-item kind overrides the caller default.
            val itemKind = o.str("kind").ifEmpty { kind }
            items += UIQueueItem(
                id = o.optLong("id"),
                kind = itemKind,
                args = args,
                createdAtMs = (o.optDouble("created_at", 0.0) * 1000).toLong(),
                seen = !(o.has("seen_at") && o.optDouble("seen_at", 0.0) == 0.0),
                closed = o.optDouble("closed_at", 0.0) != 0.0,
            )
        }
        val (next, paging) = pageMeta(root)
        return UIQueuePage(items, next, paging)
    }

    /** Fetch one page of view items for a conversation. Throws on transport or HTTP errors. */
    fun load(ctx: Context, session: AGSSession, conv: Int, beforeId: String? = null, limit: Int = 50): UIQueuePage {
        // The limit is clamped to 1..100, so 500 sends 100 and 0 sends 1.
        var query = "kind=view&conv=$conv&limit=${limit.coerceIn(1, 100)}"
        // A null or empty beforeId omits the cursor and requests the newest page.
        if (!beforeId.isNullOrEmpty()) query += "&before_id=$beforeId"
        val req = session.http.authorizedBuilder(
            AGSAuthConfig.endpoint(ctx, "api/app/uiqueue") + "?" + query).get().build()
        session.http.client.newCall(req).execute().use { r ->
            val body = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw Exception("Máy chủ trả lỗi ${r.code}")
            return parse(body)
        }
    }

    /**
     * Acknowledge viewing an item. Fire-and-forget: failures are ignored.
     */
    fun markSeen(ctx: Context, session: AGSSession, conv: String, path: String) {
        // The response is closed unread and its status is never checked.
        runCatching {
            val body = JSONObject().put("conv", conv).put("kind", "view").put("path", path)
                .toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            session.http.client.newCall(session.http.authorizedBuilder(
                AGSAuthConfig.endpoint(ctx, "api/app/uiqueue/seen")).post(body).build())
                .execute().close()
        }
    }
}
