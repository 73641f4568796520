/*
 * Sends prompt-history requests to the cloud endpoint or through a host client, depending on the
 * conversation target. request is the single entry point: a Cloud target goes through cloud, which
 * builds an authorized OkHttp call carrying the device header and turns non-2xx replies into
 * HostException, while any other target passes the method, rewritten path and body to
 * HostClient.rawRequest. page and setFav sit on top of request and parse its reply text.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.DeviceId
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.util.str
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Prompt-history transport: same method/path for cloud (called directly with the target
 *  device header) and host (which re-keys api/app → api/cloud). */
class PromptApi(private val ctx: Context, private val session: AGSSession, private val target: ConvTarget) {
    /**
     * A Cloud target names the device to address; any other target uses this device's own id.
     */
    private fun deviceId(): String = if (target is ConvTarget.Cloud) target.deviceId else DeviceId.current(ctx)

    private fun cloud(method: String, appPath: String, query: String = "", body: String? = null): String {
        val url = AGSAuthConfig.endpoint(ctx, appPath) + (if (query.isEmpty()) "" else "?$query")
        val b = session.http.authorizedBuilder(url).header("X-Device-Id", deviceId())
        val req = when (method) {
            "PUT" -> b.put((body ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType())).build()
            "DELETE" -> b.delete().build()
            else -> b.get().build()
        }
        return session.http.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                // If the error body is JSON with an "error" field, that becomes the message;
                // otherwise the message is "HTTP <code>", e.g. "HTTP 500".
                val err = runCatching { JSONObject(text).str("error") }.getOrDefault("")
                throw HostClient.HostException(err.ifEmpty { "HTTP ${resp.code}" }, resp.code)
            }
            text
        }
    }

    /**
     * For the host, every "api/app/" in the path becomes "api/cloud/", e.g.
     * "api/app/prompts/5/fav" becomes "api/cloud/prompts/5/fav"; the query is appended after the
     * rewrite, so it is left unchanged.
     */
    fun request(method: String, appPath: String, query: String = "", body: String? = null): String =
        if (target is ConvTarget.Cloud) cloud(method, appPath, query, body)
        else HostClient(ctx, session, target).rawRequest(
            method, appPath.replace("api/app/", "api/cloud/") + (if (query.isEmpty()) "" else "?$query"), body,
        )

    fun page(query: String): PromptPageData = PromptHistoryLogic.parsePage(request("GET", "api/app/prompts", query))

    /** PUT persists the absolute fav state. Returns the server's is_fav, or null if it can't be read;
     *  a 404 (deleted / not caller-owned) is rethrown as a readable error. */
    fun setFav(id: Int, want: Boolean): Boolean? {
        try {
            // The body carries the wanted state, not a toggle.
            val text = request("PUT", "api/app/prompts/$id/fav", body = "{\"is_fav\":${if (want) "true" else "false"}}")
            // An empty, non-JSON or null is_fav reply gives null instead of an error, because the
            // PUT has already succeeded.
            return runCatching { val j = JSONObject(text); if (j.has("is_fav") && !j.isNull("is_fav")) j.optBoolean("is_fav") else null }
                .getOrNull()
        } catch (e: HostClient.HostException) {
            // A 404 becomes a plain Exception with a readable message; any other HostException is
            // rethrown unchanged.
            if (e.code == 404) throw Exception("Prompt không còn hoặc không thuộc tài khoản.")
            throw e
        }
    }
}
