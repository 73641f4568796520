/*
 * Keeps the wrapped comparator's order and breaks its ties by each conversation's
 * PtyEvents.lastWork entry, whose key joins the machine target's cacheKey and the conversation id
 * with "#".
 */
package com.selvalio.ags.ui.chat

import com.selvalio.ags.chat.PtyEvents
import com.selvalio.ags.net.HostClient

class LastWorkComparator<T>(private val comparator: Comparator<T>, private val machine: OtherMachine) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        // A nonzero result from the wrapped comparator is returned unchanged, so lastWork is read
        // only for its ties.
        if (previousCompare != 0) return previousCompare
        // Most recent work first; conversations without recorded work count as 0.
        return compareValues((b as HostClient.RunningConv).let { PtyEvents.lastWork["${machine.target.cacheKey}#${it.id}"] } ?: 0L, (a as HostClient.RunningConv).let { PtyEvents.lastWork["${machine.target.cacheKey}#${it.id}"] } ?: 0L)
    }
}
