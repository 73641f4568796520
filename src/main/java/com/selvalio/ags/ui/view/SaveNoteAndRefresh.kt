/*
 * Saves an edited note off the main thread. On success it closes the editor and reloads the list
 * through reload, passing the mock and seed flags along. On failure the editor stays open and the
 * error text, run through NoteDeleteQueue.friendly, goes to toast.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNBlock
import com.selvalio.ags.net.QNoteFull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveNoteAndRefresh(
    mockMode: Boolean,
    ctx: Context,
    session: AGSSession,
    blocks: List<QNBlock>?,
    note: QNoteFull,
    text: String?,
    editing: MutableState<QNoteFull?>,
    scope: CoroutineScope,
    notesMock: Boolean,
    seedNotesEmpty: Boolean,
    seedNotesMedia: Boolean,
    seedNotesMore: Boolean,
    reloading: MutableState<Boolean>,
    err: MutableState<String?>,
    notes: MutableState<List<QNoteFull>>,
    nextBefore: MutableState<Long?>,
    toast: MutableState<String?>,
    saving: MutableState<Boolean>
) {
    runCatching { withContext(Dispatchers.IO) { saveNoteUpdate(mockMode, ctx, session, blocks, note, text) } }
        .onSuccess {
            // Clearing editing before the reload closes the editor for this note.
            editing.value = null
            reload(scope, notesMock, seedNotesEmpty, seedNotesMedia, seedNotesMore, reloading, err, notes, nextBefore, ctx, session)
        }
        .onFailure { throwable -> toast.value = "Ch\u01b0a l\u01b0u \u0111\u01b0\u1ee3c: " + NoteDeleteQueue.friendly(throwable.message) }
    // Cleared whether the save worked or not.
    saving.value = false
}
