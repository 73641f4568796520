/*
 * Shorter twin of the long refresh: waits 1200 ms, then calls refreshRunning with the stored
 * scope, mock flag, client and running-ids state, not the invoking scope.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Chờ 1,2 giây rồi làm mới danh sách đang chạy.
internal class ToggleRunShortRefreshLambda(
	private val scope: CoroutineScope,
	private val mockMode: Boolean,
	private val client: HostClient,
	private val restRunning: MutableState<Set<Int>>,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(launchScope: CoroutineScope) {
		// The pause suspends without blocking a thread, and cancelling the job here skips the
		// refresh.
		delay(1200)
		refreshRunning(scope, mockMode, client, restRunning)
   }
}
