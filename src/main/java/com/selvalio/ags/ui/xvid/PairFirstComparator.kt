/*
 * Orders pairs by their Int first value and ignores the second.
 */
package com.selvalio.ags.ui.xvid

class PairFirstComparator<T> : Comparator<Pair<Int, T>> {
    override fun compare(a: Pair<Int, T>, b: Pair<Int, T>): Int = compareValues(a.first, b.first)
}
