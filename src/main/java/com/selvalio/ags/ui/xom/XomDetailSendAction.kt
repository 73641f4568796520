/*
 * Wraps XomDetailScreenSend as a suspend action, forwarding all fourteen arguments unchanged and
 * in order, and returns its result.
 */
package com.selvalio.ags.ui.xom

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession

/**
 * draft and sending are holders shared with the caller, so any change the callee makes to the text
 * or the flag is visible to the caller without being returned.
 */
suspend fun xomDetailSendAction(
    context: Context,
    session: AGSSession,
    box: XomBox,
    id: Long,
    onChanged: (Boolean) -> Unit,
    draft: MutableState<String>,
    sending: MutableState<Boolean>,
    autoReactors: Boolean,
    seed: XomPost?,
    detail: MutableState<XomDetail?>,
    error: MutableState<String?>,
    daBao: MutableState<Boolean>,
    dsTha: MutableState<Boolean>,
    confirmDong: MutableState<Boolean>,
) = XomDetailScreenSend(
    context, session, box, id, onChanged, draft, sending, autoReactors, seed,
    detail, error, daBao, dsTha, confirmDong
)
