package com.selvalio.ags.chat.gotmux

object LinkTapGate {
    /**
     * Both limits are inclusive, and a scroll or long-press rejects the tap anyway.
     */
    const val MAX_DURATION = 0.3
    const val MAX_MOVE = 10.0
    /** @param wasScrolling the view scrolled between touch-down and touch-up
     *  @param longPressFired a long-press claimed this touch */
    fun allows(duration: Double, moved: Double, wasScrolling: Boolean, longPressFired: Boolean): Boolean =
        !wasScrolling && !longPressFired && duration <= MAX_DURATION && moved <= MAX_MOVE
}
