/*
 * Removes a note on the server unless mock mode is on, in which case nothing happens.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNoteFull
import com.selvalio.ags.net.QuickNotesClient

internal suspend fun deleteQuickNote(mockMode: Boolean, ctx: Context, session: AGSSession, note: QNoteFull) {
    if (!mockMode) {
        QuickNotesClient(ctx, session).delete(note.id)
    }
}
