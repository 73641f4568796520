/*
 * Uploads the profile through HealthCloud and discards any exception, so the caller never sees a
 * failure.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context

import com.selvalio.ags.auth.AGSSession

internal suspend fun uploadProfileQuietly(context: Context, session: AGSSession) {
    runCatching { HealthCloud(context, session).uploadProfile() }
}
