package com.selvalio.ags.ui.agent

import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope

// Lấy tập id các cuộc trò chuyện đang chạy từ host.
internal class RunningIdsLambda(
	private val client: HostClient,
) : suspend (CoroutineScope) -> Set<Int> {
	/**
	 * The scope argument is not read; each call asks client.runningIds() again, with nothing
	 * cached here.
	 */
	override suspend fun invoke(launchScope: CoroutineScope): Set<Int> = client.runningIds()
}
