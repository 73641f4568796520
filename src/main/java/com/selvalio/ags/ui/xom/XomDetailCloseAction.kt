/*
 * Wraps XomDetailScreenDongBai as a suspend action, passing all thirteen arguments through
 * unchanged and in the same order, and returns whatever that function returns.
 */
package com.selvalio.ags.ui.xom

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession

/**
 * The MutableState holders are shared objects, so any writes the callee makes to them reach the
 * caller's state directly.
 */
suspend fun xomDetailCloseAction(
    context: Context,
    session: AGSSession,
    box: XomBox,
    id: Long,
    onChanged: (Boolean) -> Unit,
    dangDong: MutableState<Boolean>,
    autoReactors: Boolean,
    seed: XomPost?,
    detail: MutableState<XomDetail?>,
    error: MutableState<String?>,
    daBao: MutableState<Boolean>,
    dsTha: MutableState<Boolean>,
    confirmDong: MutableState<Boolean>,
) = XomDetailScreenDongBai(
    context, session, box, id, onChanged, dangDong, autoReactors, seed,
    detail, error, daBao, dsTha, confirmDong
)
