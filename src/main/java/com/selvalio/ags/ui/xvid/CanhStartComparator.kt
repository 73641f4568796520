/*
 * Orders scenes by ascending start; equal starts compare as zero.
 */
package com.selvalio.ags.ui.xvid

class CanhStartComparator : Comparator<AgsvDung.Canh> {
    override fun compare(a: AgsvDung.Canh, b: AgsvDung.Canh): Int = compareValues(a.start, b.start)
}
