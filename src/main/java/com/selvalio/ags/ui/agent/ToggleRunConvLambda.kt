package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope

// Dừng cuộc trò chuyện nếu đang chạy, ngược lại thì khởi động.
internal class ToggleRunConvLambda(
	private val wasRunning: Boolean,
	private val client: HostClient,
	private val c: AGSConversation,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(launchScope: CoroutineScope) {
		// wasRunning is captured at creation, so the host's current state is not rechecked before
		// stopping or starting.
		if (wasRunning) client.stopConv(c.id)
		else client.startConv(c.id)
   }
}
