package com.selvalio.ags.data

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import org.json.JSONObject

/**
 * Reads current app settings by delegating to getAppSettings, inheriting its errors.
 */
suspend fun togglePinServerUpdated1(context: Context, session: AGSSession): JSONObject =
    getAppSettings(context, session)
