package com.selvalio.ags.ui.chat

/**
 * Background suspend task for menu retry.
 */
suspend fun loadMenuRetry(memory: ConvMemory) {
    // Repeats the same loadMenu call as loadMenuTask, with no backoff or attempt count.
    memory.loadMenu()
}
