package com.selvalio.ags.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Đợi 150ms rồi gửi tín hiệu zzz cho view.
internal class UnregHarnessSignal(private val view: GotmuxGridView) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(launchScope: CoroutineScope) {
        // Cancelling during this wait means zzzSignal is never sent.
        delay(150L)
        view.zzzSignal()
    }
}
