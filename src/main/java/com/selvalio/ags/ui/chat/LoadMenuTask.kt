package com.selvalio.ags.ui.chat

/**
 * Background suspend task for builtin menu loading.
 */
suspend fun loadMenuTask(memory: ConvMemory) {
    // Delegates entirely to ConvMemory.loadMenu; this wrapper adds no logic.
    memory.loadMenu()
}
