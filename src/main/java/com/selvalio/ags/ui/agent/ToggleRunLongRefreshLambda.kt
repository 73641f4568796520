/*
 * After a fixed pause, hands the stored scope, mock flag, client and running-ids state to
 * refreshRunning; the scope passed to invoke is never used.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Chờ 4 giây rồi làm mới danh sách đang chạy.
internal class ToggleRunLongRefreshLambda(
	private val scope: CoroutineScope,
	private val mockMode: Boolean,
	private val client: HostClient,
	private val restRunning: MutableState<Set<Int>>,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(launchScope: CoroutineScope) {
		// If the job is cancelled during this wait, delay throws and the refresh never runs.
		delay(4000)
		refreshRunning(scope, mockMode, client, restRunning)
   }
}
