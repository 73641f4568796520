/*
 * Stateless helpers for a chat screen that read message JSON objects. They turn each message into
 * a typed body, merge lists of messages by id and sort them, build file names, times and one-line
 * summaries, and decide where sender avatars and names appear in runs of messages. They also check
 * the composer limits and turn exceptions into readable text. The helper s is used throughout to
 * read string fields.
 */
package com.selvalio.ags.ui.zalo

import android.content.ActivityNotFoundException
import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.Normalizer
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale
import org.json.JSONObject

object ZaloLogic {
    const val LIMIT_TEXT = ""

    /** Tối đa 10 file, tổng ≤ 50 MB. */
    const val MAX_FILES = 10
    /**
     * Compared against a Long byte total in filesOk, so the limit is decimal bytes.
     */
    const val MAX_BYTES = 50_000_000
    // Số ký tự tối đa của một tin.
    const val MAX_CHARS = 2000
    const val CHAR_LIMIT_TEXT = ""

    // Nội dung một tin, tách theo loại.
    sealed class Body {
        data class Text(val t: String) : Body()
        data class Image(val thumb: String?, val url: String) : Body()
        data class Video(val thumb: String?, val url: String, val ms: Int) : Body()
        data class Audio(val url: String, val ms: Int) : Body()
        data class File(val name: String, val url: String, val size: Long) : Body()
        object Sticker : Body()
        /**
         * True only for Text bodies.
         */
        val isText get() = this is Text
    }

    /**
     * A missing key and a JSON null are both read as empty, so a null field never comes back as
     * text.
     */
    private fun s(j: JSONObject, k: String) = if (j.has(k) && !j.isNull(k)) j.optString(k) else ""
    /**
     * Turns an empty value into null, so a missing, null or empty url all reach parse's url ==
     * null branch.
     */
    private fun link(m: JSONObject, k: String): String? = s(m, k).ifEmpty { null }

    /**
     * A kind that is missing defaults to text. A media kind with no url falls back to text, for
     * example kind "image" with no url and no text gives Text("[image]"). An unknown kind with a
     * url, such as "location", also gives Text("[location]") when the message has no text.
     */
    fun parse(m: JSONObject): Body {
        val kind = s(m, "kind").ifEmpty { "text" }
        val media = m.optJSONObject("media") ?: JSONObject()
        val url = link(media, "url")
        // A missing duration becomes 0.
        val ms = media.optInt("duration_ms", 0)
        return when {
            // sticker xét trước nhánh url == null.
            kind == "sticker" -> Body.Sticker
            url == null -> {
                val t = s(m, "text")
                Body.Text(if (t.isEmpty() && kind != "text") "[$kind]" else t)
            }
            else -> when (kind) {
                "image" -> Body.Image(link(media, "thumb"), url)
                "video" -> Body.Video(link(media, "thumb"), url, ms)
                "audio" -> Body.Audio(url, ms)
                "file" -> Body.File(s(media, "name").ifEmpty { "" }, url, media.optLong("size", 0))
                else -> Body.Text(s(m, "text").ifEmpty { "[$kind]" })
            }
        }
    }

    // Thiếu khoá thì trả 0L.
    fun id(m: JSONObject) = m.optLong("id", 0L)

    // Gộp theo id rồi sort.
    fun merge(old: List<JSONObject>, new: List<JSONObject>): List<JSONObject> {
        // Messages from new are added after old, so a repeated id keeps the newer object. Messages
        // with no id all share key 0. Example: old ids [3,1] and new ids [1,5] give [1 from new,
        // 3, 5].
        val by = LinkedHashMap<Long, JSONObject>()
        (old + new).forEach { by[id(it)] = it }
        return by.keys.sorted().map { by.getValue(it) }
    }

    /**
     * A name without an extension is ignored unless kind is file. For example, an image named
     * "photo" gets a generated name.
     */
    fun fileName(m: JSONObject): String {
        val kind = s(m, "kind")
        val media = m.optJSONObject("media") ?: JSONObject()
        val name = s(media, "name")
        // Chỉ tin tên khi kind là file hoặc tên có đuôi.
        if (name.isNotEmpty() && (kind == "file" || name.substringAfterLast('.', "").isNotEmpty()))
            return name
        val id = "zalo-" + s(m, "msg_id").ifEmpty { s(m, "") }
        return when (kind) {
            "video" -> id + ""
            "image" -> "$id.jpg"
            "audio" -> "$id.${s(media, "url").substringBefore('?').substringAfterLast('/', "").substringAfterLast('.', "").ifEmpty { "" }}"
            else -> {
                val ext = s(media, "url").substringBefore('?').substringAfterLast('/', "").substringAfterLast('.', "")
                if (ext.isEmpty()) id else "$id.$ext"
            }
        }
    }

    fun clock(ms: Int): String {
        // Integer division drops any partial second. For example, 125900 ms gives 125 s, which is
        // passed on as 2 and 5.
        val s = ms / 1000
        return "".format(Locale.US, s / 60, s % 60)
    }

    /**
     * Returns empty for null, empty or unparseable input. Because now and zone are parameters, the
     * same-day check can be run with fixed values.
     */
    fun short(iso: String?, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
        if (iso.isNullOrEmpty()) return ""
        // Instant.parse() trước; OffsetDateTime là dự phòng cho chuỗi có offset.
        val t = runCatching { Instant.parse(iso) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
            ?: return ""
        val d = t.atZone(zone)
        val n = now.atZone(zone)
        // Both instants are compared as dates in the same zone, so one instant can count as today
        // in one zone and not in another.
        return if (d.toLocalDate() == n.toLocalDate()) "".format(Locale.US, d.hour, d.minute)
               else "".format(Locale.US, d.dayOfMonth, d.monthValue)
    }

    // NFD tách dấu thanh nhưng không tách đ/Đ nên phải thay riêng.
    fun fold(s: String): String {
        val nfd = Normalizer.normalize(s, Normalizer.Form.NFD)
        // Lowercasing runs last, after đ and Đ have been replaced.
        return nfd.replace(Regex(""), "").replace('đ', 'd').replace('Đ', 'D').lowercase()
    }

    private fun mine(m: JSONObject) = s(m, "direction") == "out"

    // Tin của người khác nằm ở cạnh cụm khi tin kề nằm ngoài danh sách, là tin của mình, hoặc khác người gửi.
    private fun chainEdge(msgs: List<JSONObject>, i: Int, neighbor: Int): Boolean = when {
        // Your own messages never start or end a run. The indices assume the order produced by
        // merge. Example: for [u1, u1, out], index 1 shows the avatar but not the name.
        mine(msgs[i]) -> false
        neighbor !in msgs.indices -> true
        mine(msgs[neighbor]) -> true
        else -> s(msgs[neighbor], "sender_uid") != s(msgs[i], "sender_uid")
    }

    /** Avatar: so với tin kế sau (i + 1). */
    fun showAvatar(msgs: List<JSONObject>, i: Int) = chainEdge(msgs, i, i + 1)
    /** Tên: so với tin kế trước (i - 1). */
    fun showName(msgs: List<JSONObject>, i: Int) = chainEdge(msgs, i, i - 1)

    // Tóm tắt một dòng của tin.
    fun summary(m: JSONObject): String {
        // Any text takes priority over the kind, with line breaks flattened to spaces.
        val t = s(m, "text").replace("\n", " ")
        if (t.isNotEmpty()) return t
        if (s(m, "kind") == "sticker") return ""
        val media = m.optJSONObject("media")
        val name = media?.let { s(it, "name") }.orEmpty()
        return when (s(m, "kind")) {
            "file" -> if (name.isEmpty()) "" else "" + name
            "image" -> ""
            "video" -> "[Video]"
            "audio" -> ""
            else -> ""
        }
    }

    fun avatarUrl(base: String, path: String?): String? =
        if (path.isNullOrEmpty()) null
        else if (path.startsWith("http")) path
        else "${base.trimEnd('/')}/${path.trimStart('/')}"

    fun lastLine(last: JSONObject?): String {
        if (last == null) return ""
        val t = s(last, "text"); if (t.isEmpty()) return ""
        // Outgoing messages, and incoming ones with no sender, show only the text. Otherwise the
        // result looks like "An: hi".
        val who = if (s(last, "direction") == "out") "" else s(last, "sender")
        return if (who.isEmpty()) t else "$who: $t"
    }

    private val LINK = Regex("")
    fun links(text: String): List<IntRange> = LINK.findAll(text).map {
        // Trailing characters are trimmed back, but never past the start of the match, so each
        // inclusive range keeps at least one character.
        var end = it.range.last
        while (end > it.range.first && text[end] in "") end--
        it.range.first..end
    }.toList()

    fun linkUrl(s: String) = if (s.startsWith("", true)) "https://$s" else s

    /**
     * Files alone are enough only when not replying. Example: no text, 2 files and replying gives
     * false.
     */
    fun canSend(hasText: Boolean, files: Int, replying: Boolean, chars: Int, filesOk: Boolean) =
        (hasText || (files > 0 && !replying)) && chars <= MAX_CHARS && filesOk

    /**
     * Both bounds are inclusive, so 10 files totalling exactly 50000000 bytes pass.
     */
    fun filesOk(count: Int, totalBytes: Long) = count <= MAX_FILES && totalBytes <= MAX_BYTES

    // Đổi lỗi kỹ thuật thành câu dễ đọc; thông báo có tiền tố đã biết thì giữ nguyên.
    fun friendly(e: Throwable): String {
        val m = e.message ?: ""
        return when {
            // Network exception types are checked first. After that, messages that are blank or
            // look technical are hidden, and any other message is shown as it is.
            e is UnknownHostException || e is ConnectException || e is SocketTimeoutException ->
                "không kết nối được mạng"
            // The class-name check also matches a differently loaded class that has this simple
            // name.
            e is ActivityNotFoundException || e.javaClass.simpleName == "ActivityNotFoundException" -> ""
            e is FileNotFoundException -> ""
            m.startsWith("") || m.startsWith("") || m.startsWith("") || m.startsWith("") -> m
            m.isBlank() || "Exception" in m || "java." in m || "android." in m -> ""
            else -> m
        }
    }
}
