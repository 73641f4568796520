/*
 * Trailing debounce built on injected schedule and cancel functions; the timer handle is opaque.
 */
package com.selvalio.ags.chat.gotmux

/**
 * Trailing-edge debounce: mỗi [signal] DỜI DEADLINE; chỉ lần CUỐI CÙNG trong burst được fire.
 */
class ZzzTrailing(
    private val delayMs: Long = 400,
    private val schedule: (Long, () -> Unit) -> Any,
    private val cancel: (Any) -> Unit,
    private val onFire: () -> Unit
) {
    private var pending: Any? = null

    fun signal() {
        // Cancelling the earlier timer first means signals at 0 and 300ms with a 400ms delay fire
        // once, at 700ms.
        pending?.let(cancel)
        pending = schedule(delayMs) {
            // pending is cleared before onFire, so a signal raised inside onFire schedules a new
            // timer.
            pending = null
            onFire.invoke()
        }
    }

    fun cancelPending() {
        pending?.let(cancel)
        pending = null
    }

    val hasPending: Boolean get() = pending != null
}
