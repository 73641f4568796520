package com.selvalio.ags.ui.chat

/** Dòng đang chạy xếp trước dòng đang nghỉ. */
class RunningDescendingComparator : Comparator<MentionRow> {
    /**
     * Arguments are swapped so running (true) sorts first, since false < true.
     */
    override fun compare(a: MentionRow, b: MentionRow): Int = compareValues(b.running, a.running)
}
