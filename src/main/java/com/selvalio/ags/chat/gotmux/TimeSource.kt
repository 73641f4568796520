/*
 * Millisecond clock interface, so callers can inject the time.
 */
package com.selvalio.ags.chat.gotmux

interface TimeSource {
    fun nowMs(): Long
}
