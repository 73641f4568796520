package com.selvalio.ags.debug

import androidx.compose.runtime.MutableState

/** Lấy phiên bản trên hub để hiện dialog cập nhật. */
internal suspend fun fetchRemoteVersion(
    updateDlg: MutableState<DebugHub.RemoteVersion?>,
    toast: (String) -> Unit,
) {
    // Only a successful fetch sets the dialog state, so a failure leaves any earlier value and
    // only shows a toast.
    DebugHub.fetchVersion()
        .onSuccess { updateDlg.value = it }
        .onFailure { toast("Không kiểm được: ${it.message}") }
}
