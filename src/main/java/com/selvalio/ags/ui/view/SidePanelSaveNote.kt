/*
 * Creates a note with the given text through the client; in mock mode nothing is sent.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QuickNotesClient

/** Add thoughts. Mock bỏ qua. */
internal suspend fun sidePanelSaveNote(
    mockMode: Boolean, ctx: Context, session: AGSSession, t: String,
) {
    if (!mockMode) QuickNotesClient(ctx, session).create(t)
}
