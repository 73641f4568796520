package com.selvalio.ags.debug

import android.app.Activity

/** Chụp màn hình app → đẩy lên Debug-Hub. */
internal suspend fun captureScreenshot(act: Activity, toast: (String) -> Unit) {
    // Success shows the value returned by the upload; failure shows the exception message, which
    // prints as "null" when absent.
    DebugHub.captureAndUpload(act)
        .onSuccess { toast("Đã gửi ảnh cho Claude ($it)") }
        .onFailure { toast("Gửi ảnh lỗi: ${it.message}") }
}
