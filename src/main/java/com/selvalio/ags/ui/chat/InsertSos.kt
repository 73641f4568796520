package com.selvalio.ags.ui.chat

/**
 * Background suspend task for SOS text insertion.
 */
suspend fun insertSos(onInsertText: (String) -> Unit, memory: ConvMemory) {
    // Inserts whatever fetchSos returns, unchanged, once the fetch has completed.
    onInsertText(memory.fetchSos())
}
