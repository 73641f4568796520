/*
 * Pins or unpins a note, and if that call throws, puts the prev list back into notes and shows a
 * toast whose wording depends on whether a pin or an unpin failed.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNoteFull

internal suspend fun pinQuickNoteAndRefresh(
    notesMock: Boolean,
    ctx: Context,
    session: AGSSession,
    note: QNoteFull,
    next: Boolean,
    prev: List<QNoteFull>,
    notes: MutableState<List<QNoteFull>>,
    toast: MutableState<String?>
) {
    runCatching { pinQuickNote(notesMock, ctx, session, note, next) }
        .onFailure { throwable ->
            notes.value = prev
            toast.value = (if (next) "Kh\u00f4ng ghim \u0111\u01b0\u1ee3c: " else "Kh\u00f4ng b\u1ecf ghim \u0111\u01b0\u1ee3c: ") + throwable.message
        }
}
