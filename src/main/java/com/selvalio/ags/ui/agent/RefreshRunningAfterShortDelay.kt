/*
 * Same delayed refresh as the long variant, but with a shorter wait before it calls refreshRunning
 * with the stored scope, client and state.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState

import com.selvalio.ags.net.HostClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class RefreshRunningAfterShortDelay(
    private val scope: CoroutineScope,
    private val mockMode: Boolean,
    private val client: HostClient,
    private val restRunningDelegate: MutableState<Set<Int>>,
) {

    suspend operator fun invoke() {
        // If the coroutine is cancelled during these 1200 ms, refreshRunning never runs.
        delay(1200)
        refreshRunning(
            scope,
            mockMode,
            client,
            restRunningDelegate,
        )
    }
}
