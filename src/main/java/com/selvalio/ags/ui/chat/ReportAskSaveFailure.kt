package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState

import com.selvalio.ags.net.HostClient

/**
 * Report an Ask mode save failure and revert the switch.
 */
internal fun reportAskSaveFailure(
    on: Boolean,
    askOn: MutableState<Boolean>,
    askUI: MutableState<HostClient.AskUI?>,
    toast: MutableState<String?>,
) {
    // Undo the toggle by restoring the opposite of the value that failed to save.
    askOn.value = !on
    val label = askUI.value?.label ?: "Ask mode"
    toast.value = "Không lưu được $label"
}
