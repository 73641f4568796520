/*
 * Keeps the wrapped comparator's order and breaks its ties by placing the conversation with the
 * higher id first.
 */
package com.selvalio.ags.ui.chat

import com.selvalio.ags.net.HostClient

class IdDescendingComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Both elements are cast to RunningConv, so any other element type throws
        // ClassCastException.
        return compareValues((b as HostClient.RunningConv).id, (a as HostClient.RunningConv).id)
    }
}
