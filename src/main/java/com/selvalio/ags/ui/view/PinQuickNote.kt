/*
 * Sets or clears a note's pinned flag on the IO dispatcher; next is the wanted pinned state, and
 * with notesMock set no request is made.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNoteFull
import com.selvalio.ags.net.QuickNotesClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pinQuickNote(notesMock: Boolean, ctx: Context, session: AGSSession, note: QNoteFull, next: Boolean) {
    withContext(Dispatchers.IO) {
        if (!notesMock) QuickNotesClient(ctx, session).pin(note.id, next)
    }
}
