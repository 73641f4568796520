/*
 * Writes one note's changes to the server through QuickNotesClient, doing nothing in mock mode.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNBlock
import com.selvalio.ags.net.QNoteFull
import com.selvalio.ags.net.QuickNotesClient

// Persist one note update (blocks when provided, else plain text).
internal suspend fun saveNoteUpdate(mockMode: Boolean, ctx: Context, session: AGSSession, blocks: List<QNBlock>?, note: QNoteFull, text: String?) {
    if (mockMode) return
    val q = QuickNotesClient(ctx, session)
    // A null text with no blocks is sent as an empty string.
    if (blocks != null) q.updateBlocks(note.id, blocks) else q.update(note.id, text ?: "")
}
