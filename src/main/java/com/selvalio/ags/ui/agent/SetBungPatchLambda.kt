/*
 * Runs as a suspend function of a coroutine scope, ignores that scope, and passes the stored task
 * and flag straight to the client.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope

// Gửi cờ bung của task lên host.
internal class SetBungPatchLambda(
	private val client: HostClient,
	private val task: AgsCodeTask,
	private val bung: Boolean,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(launchScope: CoroutineScope) {
		client.agscodePatchBung(task, bung)
	}
}
