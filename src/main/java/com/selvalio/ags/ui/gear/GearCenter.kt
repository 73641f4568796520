package com.selvalio.ags.ui.gear

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Trung tâm mở/đóng [GearItem] toàn cục (singleton MutableStateFlow).
 */
object GearCenter {
    val item = MutableStateFlow<GearItem?>(null)
    /** Bộ đếm tăng mỗi lần gọi [notifyChanged]. */
    val changed = MutableStateFlow(0)
    /** Phát (convId, targetKey) khi một hội thoại bị xoá. */
    val convDeleted = MutableSharedFlow<Pair<Int, String>>(
        extraBufferCapacity = 4
    )

    fun open(i: GearItem) { item.value = i }
    fun close() { item.value = null }
    /**
     * A counter, since StateFlow skips equal values.
     */
    fun notifyChanged() { changed.value = changed.value + 1 }
    fun notifyConvDeleted(id: Int, targetKey: String) {
        // Never suspends: with no collector the event is lost, and beyond four buffered events
        // tryEmit returns false and drops it.
        convDeleted.tryEmit(id to targetKey)
    }
}
