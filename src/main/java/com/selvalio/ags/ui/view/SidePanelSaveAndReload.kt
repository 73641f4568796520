/*
 * Saves a note off the main thread, then clears the adding flag and reloads the note list; on
 * failure it only sets a toast, and adding stays as it was.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNoteFull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Save + reload; report a failure via [toast]. */
internal suspend fun sidePanelSaveAndReload(
    mockMode: Boolean,
    ctx: Context,
    session: AGSSession,
    t: String,
    adding: MutableState<Boolean>,
    scope: CoroutineScope,
    mockNotes: Boolean,
    mockEmpty: Boolean,
    mockMedia: Boolean,
    mockHasMore: Boolean,
    reloading: MutableState<Boolean>,
    err: MutableState<String?>,
    notes: MutableState<List<QNoteFull>>,
    nextBefore: MutableState<Long?>,
    toast: MutableState<String?>,
) {
    // Dispatchers.IO keeps the create call off the caller's thread; in mock mode the save does
    // nothing and so succeeds.
    runCatching { withContext(Dispatchers.IO) { sidePanelSaveNote(mockMode, ctx, session, t) } }
        .onSuccess {
            adding.value = false
            // The reload gets the mock flags and the list, error and paging states it refreshes.
            reload(
                scope, mockNotes, mockEmpty, mockMedia, mockHasMore,
                reloading, err, notes, nextBefore, ctx, session)
        }
        .onFailure { toast.value = "Không lưu được: ${it.message}" }
}
