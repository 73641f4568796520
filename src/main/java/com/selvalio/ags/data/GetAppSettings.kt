/*
 * Loads app settings as JSON on the IO dispatcher, mapping failure statuses to Http with the
 * server's error text and unparsable success bodies to Unreadable.
 */
package com.selvalio.ags.data

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun getAppSettings(context: Context, session: AGSSession): JSONObject = withContext(Dispatchers.IO) {
    val url = AGSAuthConfig.endpoint(context, "api/app/settings")
    session.http.get(url).use { res ->
        val text = res.body?.string().orEmpty()
        if (!res.isSuccessful) {
            // Server error text if the body carries one, empty otherwise
            val msg = runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty()
            throw PinLogic.PinSettingsException.Http(res.code, msg)
        }
        // Parsing is wrapped so that a malformed success body, such as an HTML page, raises
        // Unreadable rather than a raw JSONException.
        runCatching { JSONObject(text) }.getOrElse { throw PinLogic.PinSettingsException.Unreadable() }
    }
}
