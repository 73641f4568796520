package com.selvalio.ags.chat.gotmux

/** Sliding-window gate: allows at most [max] calls whose times lie within [window] of `now`. */
internal class GotmuxHealGate(private val max: Int = 12, private val window: Double = 60.0) {
    private val times = ArrayList<Double>()
    fun allow(now: Double): Boolean {
        // An entry exactly window old expires. Rejected calls are not recorded, so they never
        // prolong a block.
        times.removeAll { now - it >= window }
        if (times.size >= max) return false
        times.add(now)
        return true
    }
}
