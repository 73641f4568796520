package com.selvalio.ags.ui.chat

/** Dòng đang chạy xếp trước dòng đang nghỉ. */
class RunningDescendingComparatorTwo : Comparator<MentionRow> {
    /**
     * b before a makes true sort ahead of false here.
     */
    override fun compare(a: MentionRow, b: MentionRow): Int = compareValues(b.running, a.running)
}
