/*
 * Deletes a conversation on the IO dispatcher. On success it toasts, notifies GearCenter of the
 * change and the deletion, then closes; on failure it only toasts the message.
 */
package com.selvalio.ags.ui.gear

import androidx.compose.runtime.MutableState

import com.selvalio.ags.net.HostClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ConvGearDeleteAction(
    client: HostClient,
    item: GearItem.Conv,
    toast: (String) -> Unit,
    onClose: () -> Unit,
    deleting: MutableState<Boolean>,
) {
    runCatching { withContext(Dispatchers.IO) { client.deleteConv(item.id) } }
        .onSuccess {
            toast("Đã xoá cuộc chat")
            GearCenter.notifyChanged()
            GearCenter.notifyConvDeleted(item.id, item.target.cacheKey)
            onClose()
        }
        .onFailure { toast("Không xoá được: ${it.message}") }
    // Reset after either outcome, because runCatching catches the failure.
    deleting.value = false
}
