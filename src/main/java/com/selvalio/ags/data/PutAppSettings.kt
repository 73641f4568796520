/*
 * Sends a JSON settings object with PUT on the IO dispatcher and wraps the status code and the
 * optional parsed reply in a PutResult.
 */
package com.selvalio.ags.data

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun putAppSettings(context: Context, session: AGSSession, body: JSONObject): PinLogic.PutResult =
    withContext(Dispatchers.IO) {
        val url = AGSAuthConfig.endpoint(context, "api/app/settings")
        val media = "application/json; charset=utf-8".toMediaType()
        val req = session.http.authorizedBuilder(url)
            .put(body.toString().toRequestBody(media))
            .header("Content-Type", "application/json")
            .build()
        // No status check happens here, so a 4xx or 5xx response still returns a PutResult for the
        // caller to inspect; only errors thrown by execute propagate.
        session.http.client.newCall(req).execute().use { res ->
            val data = res.body?.string().orEmpty()
            // Response body is optional; an unparsable one yields null
            val parsed = runCatching { JSONObject(data) }.getOrNull()
            PinLogic.PutResult(res.code, parsed)
        }
    }
