/*
 * Waits a fixed pause, then calls refreshRunning with the stored scope, mock flag, client and
 * running-ID state, so callers can schedule a delayed refresh.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState

import com.selvalio.ags.net.HostClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class RefreshRunningAfterLongDelay(
    private val scope: CoroutineScope,
    private val mockMode: Boolean,
    private val client: HostClient,
    private val restRunningDelegate: MutableState<Set<Int>>,
) {

    suspend operator fun invoke() {
        // The 4000 ms delay is cancellable, so cancelling the caller here skips the refresh.
        delay(4000)
        refreshRunning(
            scope,
            mockMode,
            client,
            restRunningDelegate,
        )
    }
}
