package com.selvalio.ags.ui.chat

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Waits 150ms, then requests focus for the composer; a failed request is ignored.
 */
internal suspend fun focusRequestEffect(composeFocus: FocusRequester) {
    delay(150)
    // requestFocus can throw if the requester is not attached yet.
    runCatching { composeFocus.requestFocus() }
}
