/*
 * Turns prompt-history JSON from the server into PromptRecord and PromptPageData values, and
 * supplies the paging, filtering and label logic for the history list. parsePage runs parseRecord
 * on each element of the "prompts" array. resolveHasMore combines a page's hasMore and
 * nextBeforeId to decide whether another fetch follows, and pageQuery or favQuery build that fetch
 * with before_id as the cursor. matched filters already-loaded records by scope and text, while
 * needsClientFill and footer decide how the result is described. No function keeps state, so they
 * can be called in any order.
 */
package com.selvalio.ags.ui.chat

import com.selvalio.ags.util.str
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/** Pure pagination/filter/label logic. */
object PromptHistoryLogic {
    const val MAX_SCAN_RECORDS = 2000
    const val MATCH_TARGET = 30
    const val PAGE_LIMIT_CHAT = 50
    const val PAGE_LIMIT_SCAN = 50
    const val PAGE_LIMIT_ALL = 20

    /**
     * Returns null when "id" is missing or JSON null, and parsePage drops that row. "source" may
     * be a string or an object; for an object the non-empty "ten" and "kenh" values are joined
     * with " · ", so {ten:"A", kenh:""} gives "A" and two empty values give an empty label, not
     * null. Any other type gives null.
     */
    fun parseRecord(o: JSONObject): PromptRecord? {
        if (!o.has("id") || o.isNull("id")) return null
        val sourceLabel = o.opt("source")?.let { v ->
            when (v) {
                is String -> v
                is JSONObject -> listOf(v.str("ten"), v.str("kenh"))
                    .filter { it.isNotEmpty() }.joinToString(" · ")
                else -> null
            }
        }
        // agentId and at become null when str yields an empty value, and isFav is false unless
        // is_fav is present and not null.
        return PromptRecord(
            id = o.optInt("id"),
            projectId = o.optIntOrNull("project_id"),
            conversationId = o.optIntOrNull("conversation_id"),
            agentId = o.str("agent_id").takeIf { it.isNotEmpty() },
            prompt = o.str("prompt"),
            at = o.str("at").takeIf { it.isNotEmpty() },
            source = sourceLabel,
            isFav = if (o.has("is_fav") && !o.isNull("is_fav")) o.optBoolean("is_fav") else false,
        )
    }

    /**
     * The JSONObject constructor throws when text is not a JSON object. A missing "prompts" array
     * gives an empty list, and elements that are not objects or have no id are skipped.
     */
    fun parsePage(text: String): PromptPageData {
        val obj = JSONObject(text)
        val arr = obj.optJSONArray("prompts") ?: JSONArray()
        val rows = (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(::parseRecord) }
        // hasMore stays null when absent, so callers can tell "not stated" from false. A missing
        // or null next_before_id becomes 0, which resolveHasMore reads as no further page.
        return PromptPageData(
            prompts = rows,
            count = obj.optIntOrNull("count"),
            matchCount = obj.optIntOrNull("match_count"),
            favCount = obj.optIntOrNull("fav_count"),
            hasMore = if (obj.has("has_more") && !obj.isNull("has_more")) obj.optBoolean("has_more") else null,
            nextBeforeId = if (obj.has("next_before_id") && !obj.isNull("next_before_id"))
                obj.optLong("next_before_id") else 0L,
        )
    }

    /** More pages exist only when the server says so and gives a non-zero cursor. */
    fun resolveHasMore(hasMore: Boolean?, nextBeforeId: Long): Boolean =
        hasMore == true && nextBeforeId != 0L

    /**
     * Separates an absent or JSON-null key (null) from a real value, because optInt alone would
     * return 0 for both.
     */
    private fun JSONObject.optIntOrNull(k: String): Int? =
        if (has(k) && !isNull(k)) optInt(k) else null

    /**
     * Tries four ISO-8601 layouts in order and returns epoch milliseconds from the first one that
     * parses. It returns null for blank input or when no layout matches.
     */
    fun parseIso(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        val t = s.trim()
        val fmts = listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        for (f in fmts) {
            // A fresh formatter for each attempt, because SimpleDateFormat is not thread-safe.
            val sdf = SimpleDateFormat(f, Locale.US)
            // The literal 'Z' layouts have no offset field, so the zone is set to UTC here;
            // without it the device zone would be used.
            if (f.endsWith("'Z'")) sdf.timeZone = TimeZone.getTimeZone("UTC")
            // A parse exception moves on to the next layout.
            try { val d = sdf.parse(t) ?: continue; return d.time } catch (_: Throwable) {}
        }
        return null
    }

    /**
     * Whole seconds between the two times, floored at 0 so a future thenMs gets the under-a-minute
     * label. For example, 7,500,000 ms is 7500 s, which is past 3600 and under 86400, so the label
     * shows 7500/3600 = 2 hours.
     */
    fun ago(nowMs: Long, thenMs: Long): String {
        val s = max(0L, (nowMs - thenMs) / 1000)
        return when {
            s < 60 -> "vừa xong"
            s < 3600 -> "${s / 60} phút trước"
            s < 86400 -> "${s / 3600} giờ trước"
            else -> "${s / 86400} ngày trước"
        }
    }

    /** σ(scope, query) — plain case-insensitive contains. */
    fun matched(scope: HistScope, source: List<PromptRecord>, convId: Int, projectId: Int?, query: String): List<PromptRecord> {
        // Chat keeps records of convId. Project keeps records whose projectId is non-null and
        // equal to the argument, so a null projectId keeps nothing. Every other scope passes all
        // records through.
        val byScope = when (scope) {
            HistScope.Chat -> source.filter { it.conversationId == convId }
            HistScope.Project -> source.filter { it.projectId != null && it.projectId == projectId }
            else -> source
        }
        // A blank query, once trimmed, returns the scope result unfiltered.
        val q = query.trim()
        if (q.isEmpty()) return byScope
        return byScope.filter { it.prompt.contains(q, ignoreCase = true) }
    }

    /**
     * True only for a non-blank query in Chat, Project or All; scopes such as Fav and Sos never
     * take this path.
     */
    fun needsClientFill(scope: HistScope, query: String): Boolean =
        query.isNotBlank() && scope in listOf(HistScope.Chat, HistScope.Project, HistScope.All)

    /** footer(σ) strings. */
    fun footer(scope: HistScope, needsFill: Boolean, loaded: Int, matched: Int, matchCount: Int?, total: Int?, hasMore: Boolean): String {
        // The load-more hint is added only when hasMore is true. Fill branches report loaded as
        // the scanned count and matched as hits. Chat and Project without fill show matched, plus
        // "/ matchCount" when the server sent it. All without fill shows loaded and ~total when
        // known, and any other scope falls back to the loaded count.
        val cont = if (hasMore) " · kéo cuối để tải thêm" else ""
        return when {
            scope == HistScope.Chat && needsFill -> "Đã quét $loaded prompt · có $matched câu khớp lọc trong cuộc chat này."
            scope == HistScope.Chat -> (if (matchCount != null) "Đã tải $matched / $matchCount" else "Đã tải $matched") + " prompt của cuộc chat này$cont."
            scope == HistScope.Project && needsFill -> "Đã quét $loaded prompt · có $matched câu khớp lọc trong dự án này."
            scope == HistScope.Project -> (if (matchCount != null) "Đã tải $matched / $matchCount" else "Đã tải $matched") + " prompt của dự án này$cont."
            scope == HistScope.All && needsFill -> "Đã quét $loaded prompt · có $matched câu khớp lọc."
            scope == HistScope.All -> (if (total != null) "Đã tải $loaded prompt$cont · tổng tài khoản ~$total" else "Đã tải $loaded prompt$cont") + "."
            else -> "Đã tải $loaded prompt."
        }
    }

    /** favFooter — embeds favCount. */
    fun favFooter(loaded: Int, hasMore: Boolean, favCount: Int): String =
        "Yêu thích: $loaded đã tải" + (if (hasMore) " (còn nữa)" else "") + " · tổng ♥ ~$favCount."

    /** Page query. */
    fun pageQuery(limit: Int, beforeId: Long, conversationId: Int?, projectId: Int?): String = buildString {
        // The limit is capped at PAGE_LIMIT_CHAT, so 20 stays 20 and 80 is sent as 50. before_id
        // is always sent, even when it is 0.
        append("limit=${minOf(limit, PAGE_LIMIT_CHAT)}&paged=1&before_id=$beforeId")
        // Filters are added only when non-null, so passing null for both requests an unfiltered
        // page.
        if (conversationId != null) append("&conversation_id=$conversationId")
        if (projectId != null) append("&project_id=$projectId")
    }

    /** Favourites query. */
    fun favQuery(beforeId: Long): String = "limit=${PAGE_LIMIT_CHAT}&fav=true&before_id=$beforeId"
}
