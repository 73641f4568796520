/*
 * Deletes a project off the main thread and reports the outcome by toast, clearing the deleting
 * flag however the call ends.
 */
package com.selvalio.ags.ui.gear

import androidx.compose.runtime.MutableState

import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteProjectAndClose(
    client: HostClient,
    project: AGSProject,
    toast: (String) -> Unit,
    onClose: () -> Unit,
    deleting: MutableState<Boolean>,
) {
    // runCatching turns any exception from deleteProject into the failure toast with its message,
    // so none reaches the caller.
    runCatching { withContext(Dispatchers.IO) { client.deleteProject(project.id) } }
        .onSuccess {
            toast("Đã xoá dự án")
            // GearCenter is notified before onClose runs, so listeners learn of the deletion
            // first.
            GearCenter.notifyChanged()
            onClose()
        }
        .onFailure { toast("Không xoá được: ${it.message}") }
        .also { deleting.value = false }
}
