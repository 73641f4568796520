/*
 * Wraps XomDetailScreenVote, forwarding its eight arguments unchanged and returning its result.
 */
package com.selvalio.ags.ui.xom

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession

/**
 * Unlike the other detail actions, this one takes an Android View and needs no seed or extra state
 * holders.
 */
suspend fun xomDetailVoteAction(
    view: View,
    context: Context,
    session: AGSSession,
    box: XomBox,
    id: Long,
    onChanged: (Boolean) -> Unit,
    detail: MutableState<XomDetail?>,
    error: MutableState<String?>,
) = XomDetailScreenVote(view, context, session, box, id, onChanged, detail, error)
