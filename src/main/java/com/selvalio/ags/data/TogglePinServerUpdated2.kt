package com.selvalio.ags.data

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import org.json.JSONObject

/**
 * Writes a settings body by delegating to putAppSettings, returning its PutResult unchanged.
 */
suspend fun togglePinServerUpdated2(context: Context, session: AGSSession, body: JSONObject): PinLogic.PutResult =
    putAppSettings(context, session, body)
