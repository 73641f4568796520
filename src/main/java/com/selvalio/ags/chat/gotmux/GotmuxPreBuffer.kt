package com.selvalio.ags.chat.gotmux

import kotlin.math.min

/**
 * History store that holds one contiguous chunk at its true 0-based index, plus a held chunk
 * that does not yet join it. Pure logic with no view types.
 */
class GotmuxPreBuffer<L> {
    var from: Int = 0
        private set
    private var linesM: MutableList<L> = mutableListOf()
    private var heldFrom: Int = 0
    private var heldM: MutableList<L> = mutableListOf()

    val lines: List<L> get() = linesM
    val held: List<L> get() = heldM
    val count: Int get() = linesM.size
    val end: Int get() = from + linesM.size
    val isEmpty: Boolean get() = linesM.isEmpty() && heldM.isEmpty()

    fun reset() { linesM = mutableListOf(); heldM = mutableListOf(); from = 0; heldFrom = 0 }

    /**
     * With nothing buffered, chunks are measured against the boundary; otherwise they must meet
     * the buffer's start at from.
     */
    private fun headEnd(boundary: Int): Int = if (linesM.isEmpty()) boundary else from

    sealed class Ask {
        object None : Ask()
        object Drop : Ask()
        data class Request(val from: Int, val n: Int, val tail: Boolean) : Ask()
    }

    /** What chunk to fetch next for the given boundary, never going below floor. */
    fun ask(boundary: Int, floor: Int, target: Int, chunk: Int, maxGap: Int = 400): Ask {
        if (boundary <= floor) return Ask.None
        val e = headEnd(boundary)
        if (heldM.isNotEmpty()) {
            val he = heldFrom + heldM.size
            // The held chunk already reaches the head, so it can never join cleanly and is
            // dropped.
            if (he >= e) return Ask.Drop
            return Ask.Request(he, min(e - he, chunk), false)
        }
        if (linesM.isEmpty()) {
            // For example, boundary 500, chunk 200 and floor 0 give Request(300, 200); floor 350
            // gives Request(350, 150).
            val f = maxOf(floor, boundary - chunk)
            return Ask.Request(f, boundary - f, false)
        }
        if (end > boundary) return Ask.Drop                       // buffer reaches past boundary
        if (end < boundary) {
            val gap = boundary - end
            if (gap > maxGap) return Ask.Drop                      // gap too large to fill
            return Ask.Request(end, min(gap, chunk), true)           // tail-extend toward boundary
        }
        // Grows backwards toward target, never below floor: from 250, chunk 100 and floor 200 give
        // Request(200, 50).
        if (linesM.size < target && from > floor) {
            val f = maxOf(floor, from - chunk)
            return Ask.Request(f, from - f, false)
        }
        return Ask.None
    }

    /** Absorb a chunk; a tail chunk must start at end, otherwise it is true-indexed. Returns true
     *  if it was taken, false if rejected. */
    fun accept(start: Int, chunk: List<L>, tail: Boolean, boundary: Int): Boolean {
        if (chunk.isEmpty()) return false
        if (tail) {
            if (heldM.isEmpty() && linesM.isNotEmpty() && start == end) { linesM.addAll(chunk); return true }
            return false
        }
        val e = headEnd(boundary)
        if (heldM.isEmpty()) {
            val ce = start + chunk.size
            if (linesM.isEmpty()) {
                // A first chunk may end short of the boundary and is still taken as the whole
                // buffer.
                if (ce <= e) { linesM = chunk.toMutableList(); from = start; return true }
                return false
            }
            if (ce == e) { linesM.addAll(0, chunk); from = start; return true }
            if (ce < e) { heldM = chunk.toMutableList(); heldFrom = start; return true }   // leaves a gap: hold
            return false
        }
        // Held lines only grow forward from their own end; any other start is rejected.
        if (start != heldFrom + heldM.size) return false
        heldM.addAll(chunk)
        val he = heldFrom + heldM.size
        // Once held reaches the head it is merged in front and from moves down to heldFrom.
        if (he == e) { linesM.addAll(0, heldM); from = heldFrom; heldM = mutableListOf(); return true }
        return he < e
    }

    /** Clear held lines and drop buffered lines past toBoundary. */
    fun trim(toBoundary: Int) {
        heldM = mutableListOf()
        if (linesM.isNotEmpty() && end > toBoundary) {
            val cut = end - toBoundary
            // If the cut covers every line, reset also returns from to 0.
            if (cut >= linesM.size) reset() else repeat(cut) { linesM.removeAt(linesM.lastIndex) }
        }
    }

    /** Move up to n lines out of the buffer tail. */
    fun take(n: Int): List<L> {
        val k = min(n, linesM.size)
        val out = linesM.takeLast(k)
        repeat(k) { linesM.removeAt(linesM.lastIndex) }
        return out
    }
}
