package com.selvalio.ags.ui.chat

/** Reloads the memory menu. */

private suspend fun reloadMenu(mem: ConvMemory) {
    // Exceptions from loadMenu propagate to the calling coroutine.
    mem.loadMenu()
}
