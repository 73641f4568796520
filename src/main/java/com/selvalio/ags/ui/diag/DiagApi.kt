/*
 * Talks to the backend's diag endpoints for the feedback screen: it builds a report body, posts
 * it, lists the user's own reports and deletes one. Every request goes through call. call takes a
 * builder from the session's HTTP helper, sets the method, can use a longer timeout, and turns a
 * non-200 status or a missing "ok": true into an exception. payload shapes the body by type: bug
 * reports carry the log tail, build and device data and up to three images, while other types
 * carry only the note. Requests use execute, so each method blocks its calling thread until the
 * response arrives.
 */
package com.selvalio.ags.ui.diag

import android.content.Context
import android.os.Build
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.util.AgsLog
import com.selvalio.ags.util.str
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * "Ý kiến" — gọi các endpoint backend (/api/app/diag...) qua authorizedBuilder
 * người-dùng và OkHttp auth của AGSSession, thân JSON thuần.
 */
internal object DiagApi {

    /**
     * One report row built by mine; photos is only the server's image count, not image data.
     */
    class Item(
        val id: String, val code: String, val at: String,
        val note: String, val build: String, val photos: Int,
    )

    /** Thân POST. text (nhật ký) chỉ gắn cho bao_loi; nhật ký bị CẮT ở đây
     *  (giữ đuôi = gần nhất). */
    fun payload(note: String, images: List<ByteArray>, loai: String, log: String): JSONObject {
        val p = JSONObject().put("loai", loai).put("note", note)
        if (loai == "bao_loi") {
            // A blank log becomes a placeholder, and a longer log keeps its most recent end: a
            // 2,000,000-char log sends its last 1,900,000 chars.
            val text = (log.ifBlank { "(không có nhật ký)" }).let { if (it.length > 1_900_000) it.takeLast(1_900_000) else it }
            p.put("text", text)
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("build", BuildConfig.VERSION_CODE.toString())
                .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("android", Build.VERSION.RELEASE)
            val anh = JSONArray()
            // Images past the third are dropped without notice, and each kept image is sent as a
            // Base64 string.
            for (im in images.take(3)) anh.put(Base64.getEncoder().encodeToString(im))
            // With no images, the "anh" key is left out entirely rather than sent as an empty
            // array.
            if (anh.length() > 0) p.put("anh", anh)
        } else {
            // Non-bug types repeat the note as text and send no images or device fields.
            p.put("text", note)
        }
        return p
    }

    private fun call(ctx: Context, session: AGSSession, method: String, path: String,
                     body: JSONObject? = null, longTimeout: Boolean = false): JSONObject {
        val b = session.http.authorizedBuilder(AGSAuthConfig.endpoint(ctx, path))
        when {
            method == "GET" -> b.get()
            method == "DELETE" -> b.delete()
            else -> {
                // A null body is sent as "{}".
                val t = (body ?: JSONObject()).toString()
                b.method(method, t.toRequestBody("application/json; charset=utf-8".toMediaType()))
            }
        }
        // The long timeout builds a derived client with 120-second call and read limits; send uses
        // it because it uploads logs and images.
        val cli = if (longTimeout)
            session.http.client.newBuilder().callTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS).build()
        else session.http.client
        cli.newCall(b.build()).execute().use { r ->
            val s = r.body?.string() ?: ""
            // A body that is not JSON becomes an empty object, which then fails the ok check
            // below.
            val j = runCatching { JSONObject(s) }.getOrDefault(JSONObject())
            // Success needs both HTTP 200 and "ok": true. For example, a 200 with "ok": false
            // throws the server's "error" text, or "máy chủ trả lỗi 200" if that text is blank.
            if (r.code != 200 || !j.optBoolean("ok", false)) {
                throw Exception(str(j, "error").ifBlank { "máy chủ trả lỗi ${r.code}" })
            }
            return j
        }
    }

    /** Gửi câu + ảnh + (bao_loi: nhật ký app). Trả code của báo cáo. */
    fun send(ctx: Context, session: AGSSession, note: String, images: List<ByteArray>, loai: String): String {
        // The log snapshot is joined with newlines on every send, although payload attaches it
        // only for bao_loi.
        val j = call(ctx, session, "POST", "api/app/diag",
            payload(note, images, loai, AgsLog.snapshot().joinToString("\n")), true)
        return str(j, "code")
    }

    /** List các báo cáo CỦA MÌNH (tối đa 30), mỗi cái kèm `code`. */
    fun mine(ctx: Context, session: AGSSession): List<Item> {
        // A response without a "logs" array yields an empty list instead of an error.
        val a = call(ctx, session, "GET", "api/app/diag/mine?limit=30").optJSONArray("logs")
            ?: return emptyList()
        // Entries that are not JSON objects are skipped.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            // The id may arrive as a number, so it is stringified; a missing so_anh counts as 0
            // photos.
            Item(it.opt("id")?.toString() ?: "", str(it, "code"), str(it, "at"),
                str(it, "note"), str(it, "build"), it.optInt("so_anh", 0))
        }
    }

    /** Xoá 1 báo cáo của mình. */
    fun delete(ctx: Context, session: AGSSession, id: String) {
        // A blank id is rejected before any request is made, so no DELETE is sent to the bare
        // collection path.
        if (id.isBlank()) throw IllegalArgumentException("thiếu mã ý kiến")
        call(ctx, session, "DELETE", "api/app/diag/$id")
    }
}
