/*
 * Pushes the viewed day to the cloud; thrown failures become a failed SendOutcome.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalio.ags.auth.AGSSession

/** Đẩy ngày đang xem lên cloud, trả kết quả. */
internal suspend fun sendNow(
    ctx: Context, session: AGSSession, hostDeviceId: String,
    viewDay: MutableState<String>,
): HealthSend.SendOutcome = runCatching {
    HealthCloud(ctx, session).sendBoth(viewDay.value, hostDeviceId)
}.getOrElse {
    // A null exception message falls back to the fixed default text.
    HealthSend.SendOutcome(false, emptyList(), it.message ?: "Không gửi được")
}
