package com.selvalio.ags.ui.agent

import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope

// Gửi cờ bung của task lên host sau khi xác nhận.
internal class SetBungOkPatchLambda(
	private val client: HostClient,
	private val t: AgsCodeTask,
	private val bung: Boolean,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(launchScope: CoroutineScope) {
		// This makes the same call as SetBungPatchLambda and sends the flag captured when this
		// instance was created.
		client.agscodePatchBung(t, bung)
	}
}
