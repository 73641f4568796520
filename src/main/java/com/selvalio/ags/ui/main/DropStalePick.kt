package com.selvalio.ags.ui.main

import androidx.compose.runtime.State

import com.selvalio.ags.data.PendingShare
import com.selvalio.ags.data.SharePending

/** Give up on a picked chat that still has not opened after 20 seconds. */
private suspend fun dropStalePick(share: State<PendingShare?>) {
    val current = share.value ?: return
    val picked = current.picked ?: return
    kotlinx.coroutines.delay(20_000)
    val s = SharePending.pending.value
    // Identity check: clears only when this same pick is still pending after 20 s. A newer pick or
    // an already-cleared share is left alone.
    if (s?.picked === picked) {
        SharePending.clear()
        com.selvalio.ags.ui.diag.AppToast.show(
            "Không mở được cuộc chat để đính kèm",
        )
    }
}
