package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNEdit
import com.selvalio.ags.net.QNoteFull
import com.selvalio.ags.net.QuickNotesClient

/** Writes the summary or tags line into the note's blocks via updateBlocks. */
internal suspend fun runAiUpdateBlocks(
    context: Context,
    session: AGSSession,
    full: QNoteFull,
    summary: Boolean,
    line: String
) {
    // The summary flag selects withSummary or withTags, and the new blocks are built from full and
    // written under full.id.
    QuickNotesClient(context, session).updateBlocks(
        full.id,
        if (summary) QNEdit.withSummary(full, line) else QNEdit.withTags(full, line)
    )
}
