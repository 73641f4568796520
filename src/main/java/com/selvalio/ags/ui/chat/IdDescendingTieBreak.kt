package com.selvalio.ags.ui.chat

/** Khi [previous] coi hai dòng bằng nhau thì xếp theo id giảm dần. */
class IdDescendingTieBreak(private val previous: Comparator<MentionRow>) : Comparator<MentionRow> {
    override fun compare(a: MentionRow, b: MentionRow): Int {
        val byLifecycle = previous.compare(a, b)
        // Id decides only on a tie; larger ids come first.
        return if (byLifecycle != 0) byLifecycle else compareValues(b.id, a.id)
    }
}
