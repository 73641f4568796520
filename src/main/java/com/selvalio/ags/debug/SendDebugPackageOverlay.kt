/*
 * Sends a debug package via DebugHub, toasting the returned value on success or the exception
 * message on failure.
 */
package com.selvalio.ags.debug

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.MutableState

/** Gửi gói debug từ overlay bong bóng. */
internal suspend fun sendDebugPackageOverlay(
    ctx: Context,
    activity: Activity?,
    withShot: MutableState<Boolean>,
    toast: (String) -> Unit,
) {
    // activity may be null and is passed through to DebugHub unchanged.
    DebugHub.sendDebugPackage(ctx, activity, withShot.value)
        .onSuccess { toast("Đã gửi gói debug ($it)") }
        .onFailure { toast("Gửi debug lỗi: ${it.message}") }
}
