package com.selvalio.ags.chat.gotmux

/**
 * Pure pin-to-bottom math on plain numbers, with no Compose/Android dependency.
 */
object GotmuxPin {
    /** A few points of trailing drift still counts as bottom. */
    const val BOTTOM_EPS = 12.0

    /** True when the viewport is within [BOTTOM_EPS] of the bottom edge. */
    fun isAtBottom(contentH: Double, offsetY: Double, visibleH: Double): Boolean =
        (contentH - offsetY - visibleH) < BOTTOM_EPS

    /** True when scrolled at least [BOTTOM_EPS] above the bottom edge. */
    fun scrolledUp(top: Double, maxTop: Double): Boolean = top <= maxTop - BOTTOM_EPS

    /** Pin only while at bottom and not touched. */
    fun shouldPin(atBottom: Boolean, isTouching: Boolean): Boolean = atBottom && !isTouching

    /** May we write the content offset at all? Not while tracking or dragging. */
    fun mayClampOffset(isTracking: Boolean, isDragging: Boolean): Boolean = !isTracking && !isDragging
}
