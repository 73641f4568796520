/*
 * Reads the name typed in tenMoi and hands it, with the loading flag, list and session state, to
 * taoMoi.
 */
package com.selvalio.ags.ui.xvid

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalio.ags.auth.AGSSession

/** Tạo mới với tên đang nhập trong [tenMoi]. */
suspend fun xvidCloudDsTaoMoiAction(
    tenMoi: MutableState<String>,
    dangTao: MutableState<Boolean>,
    ctx: Context,
    session: AGSSession,
    trang: MutableState<XvidDsTrang>,
    ds: MutableState<List<AgsvCloudDs.Hang>>,
    phien: AgsvCloudDs.PhienSua,
    mo: MutableState<AgsvCloudDs.Hang?>,
) {
    // The text is read once here, so later edits to tenMoi do not reach a call already running.
    taoMoi(dangTao, ctx, session, trang, ds, phien, mo, tenMoi.value)
}
