/*
 * Wraps authorized calls to the app's backend: get and post build a URL with
 * AGSAuthConfig.endpoint, send it through session.http with authorizedBuilder, and run reads the
 * reply as JSON. Any non-200 status goes to fail, which throws an Exception carrying a readable
 * message. sendFiles checks the file count and total size against the ZaloLogic limits, then
 * builds a multipart form with one "file" part per ZFile. It posts that form on a copy of the
 * client with longer timeouts.
 */
package com.selvalio.ags.ui.zalo

import android.content.Context
import android.webkit.MimeTypeMap
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.util.str
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

// ZaloApi.kt — hạ tầng gọi API + gửi file.
internal class ZaloApi(private val ctx: Context, private val session: AGSSession) {
    /**
     * A 403 always gives the fixed admin-only text, whatever the body says; other codes use the
     * body's "error" field, or name the status code when the body is not JSON or the field is
     * blank.
     */
    private fun fail(code: Int, body: String): Nothing {
        val msg = (try { JSONObject(body).str("error") } catch (_: Throwable) { null }).orEmpty()
        throw Exception(when (code) {
            403 -> "Chỉ dành cho Admin."
            else -> msg.ifBlank { "máy chủ trả lỗi $code" }
        })
    }

    private fun run(b: Request.Builder): JSONObject =
        session.http.client.newCall(b.build()).execute().use { r ->
            val s = r.body?.string().orEmpty()
            if (r.code != 200) fail(r.code, s)
            // A 200 reply with an empty or non-JSON body returns an empty JSONObject instead of
            // throwing.
            try { JSONObject(s) } catch (_: Throwable) { JSONObject() }
        }

    fun get(path: String, q: Map<String, String> = emptyMap()): JSONObject {
        // Only values are URL-encoded and keys go in as they are, so {"q": "a b"} becomes "q=a+b".
        val query = q.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        // An empty map adds no "?" at all.
        val url = AGSAuthConfig.endpoint(ctx, path) + if (query.isNotEmpty()) "?$query" else ""
        return run(session.http.authorizedBuilder(url).get())
    }

    fun post(path: String, json: JSONObject): JSONObject {
        val url = AGSAuthConfig.endpoint(ctx, path)
        return run(session.http.authorizedBuilder(url).post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())))
    }

    /** Gửi file. 1–10 tệp, tổng ≤ 50 MB. */
    fun sendFiles(threadId: String, type: String, caption: String, files: List<ZFile>) {
        // An empty list is rejected with the same message as too many files.
        if (files.isEmpty() || files.size > ZaloLogic.MAX_FILES) throw Exception("Tối đa 10 tệp, tổng 50 MB")
        // Negative sizes count as 0, so files of unknown size never push the total over the limit.
        val total = files.sumOf { it.size.coerceAtLeast(0) }
        if (total > ZaloLogic.MAX_BYTES) throw Exception("Tối đa 10 tệp, tổng 50 MB")

        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("thread_id", threadId)
            .addFormDataPart("type", type)
        if (caption.isNotEmpty()) mb.addFormDataPart("message", caption)

        // A one-element array lets every UriBody part share one mutable counter, starting at
        // MAX_BYTES.
        val budget = longArrayOf(ZaloLogic.MAX_BYTES.toLong())
        for (f in files) {
            // "Report.PDF" gives "pdf"; a name with no dot gives "", the MIME lookup finds
            // nothing, and the part is sent as application/octet-stream.
            val ext = f.name.substringAfterLast('.', "").lowercase()
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
            // Double quotes in the name are replaced with apostrophes before it becomes the part's
            // filename.
            mb.addFormDataPart(
                "file",
                f.name.replace("\"", "'"),
                UriBody(ctx, f.uri, mime.toMediaType(), f.size, budget),
            )
        }

        // Nới timeout riêng cho luồng gửi file.
        val client = session.http.client.newBuilder()
            .readTimeout(300, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
            .build()
        client.newCall(
            session.http.authorizedBuilder(AGSAuthConfig.endpoint(ctx, "api/app/admin/zalo/send-file"))
                .post(mb.build())
                .build(),
        ).execute().use { r ->
            val s = r.body?.string().orEmpty()
            val o = try { JSONObject(s) } catch (_: Throwable) { JSONObject() }
            // Unlike run, a 200 reply must also carry "ok": true; otherwise fail reports it as
            // "máy chủ trả lỗi 200" unless the body has an "error" text.
            if (r.code != 200 || !o.optBoolean("ok")) fail(r.code, s)
        }
    }
}
