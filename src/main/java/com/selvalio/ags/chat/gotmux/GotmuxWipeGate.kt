package com.selvalio.ags.chat.gotmux

/**
 * With no history load, wipes always pass. During a load, they pass only once ignoreUntilMs is
 * reached.
 */
object GotmuxWipeGate {
    /** @param histOn a history load is active
     *  @param nowMs current time in ms; @param ignoreUntilMs wipes are refused before this time while [histOn] */
    fun allow(histOn: Boolean, nowMs: Long, ignoreUntilMs: Long): Boolean = !histOn || nowMs >= ignoreUntilMs
}
