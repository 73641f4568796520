/*
 * Fetches the conversations catalog as a JSON object on the IO dispatcher, closing the response.
 */
package com.selvalio.ags.data

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun fetchCatalog(context: Context, session: AGSSession): JSONObject = withContext(Dispatchers.IO) {
    val url = AGSAuthConfig.endpoint(context, "api/app/conversations-catalog")
    session.http.get(url).use { res ->
        val text = res.body?.string().orEmpty()
        // Failures carry only the status code; a malformed success body throws org.json's
        // JSONException instead.
        if (!res.isSuccessful) throw PinLogic.PinSettingsException.Http(res.code, "")
        JSONObject(text)
    }
}
