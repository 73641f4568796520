/*
 * Undoes a requested ask toggle and posts a toast naming the ask label.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import com.selvalio.ags.net.HostClient

internal class AskOffToast(
    private val on: Boolean,
    private val askOn: MutableState<Boolean>,
    private val askUI: MutableState<HostClient.AskUI?>,
    private val toast: MutableState<String?>
) {
    fun run() {
        askOn.value = !on
        // Uses the fixed "Ask mode" text when askUI is null.
        toast.value = "Không lưu được ${askUI.value?.label ?: "Ask mode"}"
    }
}
