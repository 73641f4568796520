/*
 * Turns on safe mode and restarts a conversation on the IO dispatcher, marks the agent
 * conversation index stale, then reports the outcome with a toast.
 */
package com.selvalio.ags.ui.gear

import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.chat.AgentConvIndex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ConvGearRestartLambda(
    client: HostClient,
    item: GearItem.Conv,
    toast: (String) -> Unit,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            client.setSafeMode(item.id, true)
            restartConv(client, item)
        }
        // Skipped if either host call throws.
        AgentConvIndex.markStale()
    }.onSuccess { toast("Đã khởi động lại — chế độ an toàn có hiệu lực") }
        .onFailure { toast("Không khởi động lại được: ${it.message}") }
}
