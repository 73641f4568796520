/*
 * Runs taiNguoiChan between setting refreshing true and false, so refreshing tracks this reload
 * separately from loading.
 */
package com.selvalio.ags.ui.xom

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalio.ags.auth.AGSSession

/** Reload danh sách người chặn; refreshing bật trong lúc tải. */
internal suspend fun refreshNguoiDaChan(
    refreshing: MutableState<Boolean>,
    mockMode: Boolean,
    ctx: Context,
    session: AGSSession?,
    ds: MutableState<List<XomNguoiChan>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // refreshing is cleared only once taiNguoiChan returns.
    refreshing.value = true; taiNguoiChan(mockMode, ctx, session, ds, error, loading); refreshing.value = false
}
