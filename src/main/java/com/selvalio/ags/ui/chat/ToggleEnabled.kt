package com.selvalio.ags.ui.chat

/**
 * Background suspend task for toggling the enabled state.
 */
suspend fun toggleEnabled(memory: ConvMemory, on: Boolean) {
    // `on` is the current state, so the new state is always its opposite.
    memory.setEnabled(!on)
}
