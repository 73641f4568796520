/*
 * Shows a working message, re-extracts the blocks, clears the message and then reloads the note
 * list.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.QNBlock
import com.selvalio.ags.net.QNoteFull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bóc lại + recount + reload. */
internal suspend fun reExtractReload(
    working: MutableState<String?>,
    context: Context,
    session: AGSSession,
    media: List<IndexedValue<QNBlock>>,
    target: ConvTarget,
    full: QNoteFull,
    scope: CoroutineScope,
    notesMock: Boolean,
    seedNotesEmpty: Boolean,
    seedNotesMedia: Boolean,
    seedNotesMore: Boolean,
    reloading: MutableState<Boolean>,
    err: MutableState<String?>,
    notes: MutableState<List<QNoteFull>>,
    nextBefore: MutableState<Long?>
) {
    working.value = "Đang bóc lại nội dung…"
    // Extraction runs on the IO dispatcher and suspends until every block is done, so the working
    // message stays up for the whole run.
    withContext(Dispatchers.IO) {
        // The failed count returned here is discarded.
        reExtractFailedCount(context, session, media, target, full)
    }
    working.value = null
    // Reload starts only after extraction has finished, so the refetched notes include the
    // transcripts just saved.
    reload(
        scope, notesMock, seedNotesEmpty, seedNotesMedia, seedNotesMore,
        reloading, err, notes, nextBefore, context, session
    )
}
