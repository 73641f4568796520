/*
 * Decides from tracking, dragging and decelerating flags whether a content-offset write from a
 * given source may proceed.
 */
package com.selvalio.ags.chat.gotmux

/** Gate chặn ghi `contentOffset` khi kéo/fling. Thuần. */
object GotmuxOffsetGate {
    fun allows(s: GotmuxOffsetSource, tracking: Boolean, dragging: Boolean, decelerating: Boolean): Boolean {
        return when (s) {
            GotmuxOffsetSource.Pin, GotmuxOffsetSource.Compensate -> !tracking && !dragging && !decelerating
            // Clamp ignores deceleration, so it still passes during a fling.
            GotmuxOffsetSource.Clamp -> !tracking && !dragging
            GotmuxOffsetSource.User -> true
        }
    }
}
