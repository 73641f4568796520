/*
 * Sends a debug package through DebugHub and reports the outcome with the toast callback.
 */
package com.selvalio.ags.debug

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.MutableState

/** Gửi gói debug (tuỳ chọn kèm ảnh) lên Debug-Hub. */
internal suspend fun sendDebugPackage(
    ctx: Context,
    activity: Activity?,
    withShot: MutableState<Boolean>,
    toast: (String) -> Unit,
) {
    // withShot is read once here, so later changes to it do not affect this send.
    DebugHub.sendDebugPackage(ctx, activity, withShot.value)
        .onSuccess { toast("Đã gửi gói debug ($it)") }
        .onFailure { toast("Gửi debug lỗi: ${it.message}") }
}
