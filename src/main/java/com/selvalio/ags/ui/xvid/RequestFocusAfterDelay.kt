package com.selvalio.ags.ui.xvid

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Đợi 150ms rồi request focus, bỏ qua lỗi nếu có. */
suspend fun requestFocusAfterDelay(requester: FocusRequester) {
    // The delay gives the target time to be composed and attached.
    delay(150L)
    // requestFocus throws if the requester is not attached yet; that failure is ignored.
    runCatching { requester.requestFocus() }
}
