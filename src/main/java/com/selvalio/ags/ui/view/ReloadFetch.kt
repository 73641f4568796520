package com.selvalio.ags.ui.view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNoteFull
import com.selvalio.ags.net.QuickNotesClient

/** Re-fetch at least as many notes as are loaded (never fewer than 10). */
internal suspend fun reloadFetch(
    context: Context,
    session: AGSSession,
    notes: MutableState<List<QNoteFull>>
): Pair<List<QNoteFull>, Long?> =
    QuickNotesClient(context, session).listFull(maxOf(notes.value.size, 10))
