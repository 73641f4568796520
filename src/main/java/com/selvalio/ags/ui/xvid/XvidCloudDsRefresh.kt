package com.selvalio.ags.ui.xvid

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalio.ags.auth.AGSSession

/** Tải lại danh sách, bật cờ [refreshing] trong lúc tải. */
suspend fun xvidCloudDsRefresh(
    refreshing: MutableState<Boolean>,
    session: AGSSession,
    trang: MutableState<XvidDsTrang>,
    ctx: Context,
    ds: MutableState<List<AgsvCloudDs.Hang>>,
) {
    // Set before the suspending load so the indicator covers the whole of tai.
    refreshing.value = true
    tai(session, trang, ctx, ds)
    refreshing.value = false
}
