package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNoteFull
import com.selvalio.ags.net.QuickNotesClient

/** Load the next page of 10 notes, starting before [nb]. */
internal fun sidePanelLoadMore(
    ctx: Context,
    session: AGSSession,
    nb: Long,
): Pair<List<QNoteFull>, Long?> =
    QuickNotesClient(ctx, session).listFull(10, nb)
