/*
 * Axis-aligned rectangle stored as left, top, width and height, with right, bottom and centre
 * recomputed on each read.
 */
package com.selvalio.ags.ui.chat.editor

import kotlin.math.max
import kotlin.math.min

data class Rc(val l: Float, val t: Float, val w: Float, val h: Float) {
    val r: Float get() = l + w; val b: Float get() = t + h
    val cx: Float get() = l + w / 2f; val cy: Float get() = t + h / 2f
    /**
     * Gives the overlap, or null when boxes only touch or are apart; e.g. (0,0,10,10) and
     * (5,5,10,10) give (5,5,5,5).
     */
    fun intersect(o: Rc): Rc? {
        val nl = max(l, o.l); val nt = max(t, o.t); val nr = min(r, o.r); val nb = min(b, o.b)
        return if (nr > nl && nb > nt) Rc(nl, nt, nr - nl, nb - nt) else null
    }
}
