package com.selvalio.ags.net

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.util.str
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for quick notes at `api/app/quicknote`. A plain note is a JSON body
 * `{text}`; attachments are uploaded to `api/app/quicknote/media`
 * (multipart field "file") and the server replies with the file id.
 */
class QuickNotesClient(private val ctx: Context, private val session: AGSSession) {

    /**
     * Leading slashes are trimmed before joining with the endpoint, and "?" is added only for a
     * non-blank query: url("/api/x", "limit=5") gives endpoint(ctx, "api/x") + "?limit=5".
     */
    private fun url(path: String, query: String = "") =
        AGSAuthConfig.endpoint(ctx, path.trimStart('/')) + if (query.isBlank()) "" else "?$query"

    private fun exec(method: String, path: String, bodyJson: String? = null, query: String = ""): String {
        val b = session.http.authorizedBuilder(url(path, query))
        // GET never sends a body. DELETE sends JSON only when given. Any other method always sends
        // a body, "{}" when bodyJson is null, because OkHttp rejects POST and PUT without one.
        if (method == "GET") b.get() else if (method == "DELETE") {
            if (bodyJson != null) b.delete(bodyJson.toRequestBody("application/json; charset=utf-8".toMediaType())) else b.delete()
        } else b.method(method, (bodyJson ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
        session.http.client.newCall(b.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // The body is read before the status check, but on failure only the code is reported
            // and the reply text is dropped.
            if (!r.isSuccessful) throw Exception("HTTP ${r.code}")
            return text
        }
    }

    /** Page through notes (`limit`, optional `before` cursor when > 0). */
    fun list(limit: Int = 30, before: Long = 0): List<QNote> {
        // A cursor of 0 or less means the first page: list(30, 0) sends "limit=30", and list(30,
        // 812) sends "limit=30&before=812".
        val q = "limit=$limit" + if (before > 0) "&before=$before" else ""
        val root = JSONObject(exec("GET", "api/app/quicknote", query = q))
        // The note array may be named "notes" or "items"; with neither, the result is an empty
        // list.
        val arr = root.optJSONArray("notes") ?: root.optJSONArray("items") ?: JSONArray()
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            QNote(
                id = o.optLong("id"),
                text = o.str("text").ifBlank { o.optJSONArray("blocks")?.optJSONObject(0)?.let { b -> b.str("text") }.orEmpty() },
                pinned = o.optBoolean("pinned", false) || o.optBoolean("pin", false),
            )
        }
    }

    /* ---- Rich content-blocks API ---------------------------------------- */

    /** Full structured notes (blocks) together with the paging cursor. */
    fun listFull(limit: Int = 30, before: Long = 0): Pair<List<QNoteFull>, Long?> =
        QNoteFull.parseList(
            exec("GET", "api/app/quicknote", query = "limit=$limit" + if (before > 0) "&before=$before" else ""))

    /** Create a rich note from a block list. Returns the
     *  created note (id parsed from the server reply). */
    fun createBlocks(blocks: List<QNBlock>): QNoteFull {
        val body = JSONObject().put("blocks", JSONArray(blocks.map { b -> b.toJson() })).toString()
        val root = JSONObject(exec("POST", "api/app/quicknote", body))
        // The id may arrive as a JSON string or a number. A missing or unparsable id ends up as -1
        // and throws.
        val id = root.optString("id").toLongOrNull() ?: root.optLong("id", -1)
        if (id < 0) throw Exception("Máy chủ không trả mã ghi chú")
        // Best-effort: refetch the note so the caller has the canonical blocks;
        // otherwise fall back to the blocks that were sent.
        return runCatching {
            // The refetch only searches the five newest notes. If the new note is not among them,
            // first{} throws and the sent blocks are returned instead.
            listFull(5).first.first { it.id == id }
        }.getOrElse { QNoteFull(id, "", blocks.joinToString("\n") { it.text }, blocks) }
    }

    /** Update an existing rich note with a complete block list. */
    fun updateBlocks(id: Long, blocks: List<QNBlock>) {
        val body = JSONObject().put("blocks", JSONArray(blocks.map { it.toJson() })).toString()
        exec("PUT", "api/app/quicknote/$id", body)
    }

    /** Set the transcript of the block at `index`. */
    fun setTranscript(noteId: Long, index: Int, transcript: String) {
        exec("PUT", "api/app/quicknote/$noteId/blocks/$index",
            JSONObject().put("transcript", transcript).toString())
    }

    fun create(text: String): QNote {
        val body = JSONObject().put("text", text).toString()
        val root = JSONObject(exec("POST", "api/app/quicknote", body))
        // The reply may wrap the note in "note" or be the note itself.
        val o = root.optJSONObject("note") ?: root
        return QNote(o.optLong("id"), o.str("text", text), o.optBoolean("pinned", false))
    }

    fun update(id: Long, text: String) {
        exec("PUT", "api/app/quicknote/$id", JSONObject().put("text", text).toString())
    }

    fun delete(id: Long) { exec("DELETE", "api/app/quicknote/$id") }

    /** Pin (POST) or unpin (DELETE) a note — server JSON {id}. */
    fun pin(id: Long, on: Boolean) {
        // Pin and unpin share one path with the id in the body, so unpin is a DELETE carrying
        // JSON.
        exec(if (on) "POST" else "DELETE", "api/app/quicknote/pin", JSONObject().put("id", id).toString())
    }

    /** Upload a local file as a note attachment; returns the server file id. */
    fun uploadMedia(file: File, displayName: String): String {
        // Every file is sent as octet-stream whatever its type; displayName becomes the part's
        // filename.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", displayName, file.asRequestBody("application/octet-stream".toMediaType()))
            .build()
        val req = session.http.authorizedBuilder(url("api/app/quicknote/media")).post(body).build()
        session.http.client.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw Exception("HTTP ${r.code}")
            val root = JSONObject(text)
            // Prefers "file_id", then "id". Unlike uploadMediaInfo, this can return "".
            return root.str("file_id").ifBlank { root.str("id") }
        }
    }

    /** Same upload but returns the (fileId, kind) pair; fails when the
     *  server returns no file id. */
    fun uploadMediaInfo(file: File, displayName: String): Pair<String, String> {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", displayName, file.asRequestBody("application/octet-stream".toMediaType()))
            .build()
        val req = session.http.authorizedBuilder(url("api/app/quicknote/media")).post(body).build()
        session.http.client.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw Exception("HTTP ${r.code}")
            val root = JSONObject(text)
            val id = root.str("file_id").ifBlank { root.str("id") }
            if (id.isEmpty()) throw Exception("Máy chủ không trả mã tệp")
            return id to root.str("kind")
        }
    }
}
