package com.selvalio.ags.ui.view

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Waits briefly, then requests focus; a failed request is ignored. */
suspend fun delayedFocus(requester: FocusRequester) {
    delay(150)
    // requestFocus can throw while the requester is not yet attached to a node.
    runCatching { requester.requestFocus() }
}
