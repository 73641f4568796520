package com.selvalio.ags.ui.chat

/** Khi [previous] coi hai dòng bằng nhau thì xếp theo id giảm dần. */
class IdDescendingTieBreakTwo(private val previous: Comparator<MentionRow>) : Comparator<MentionRow> {
    override fun compare(a: MentionRow, b: MentionRow): Int {
        val byLifecycle = previous.compare(a, b)
        // On a tie from previous, higher ids sort before lower ones.
        return if (byLifecycle != 0) byLifecycle else compareValues(b.id, a.id)
    }
}
