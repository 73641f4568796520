package com.selvalio.ags.chat.gotmux

/** Grapheme count of [s] (BreakIterator when NFC-normalized, else code point count). */
fun graphemes(s: String): Int =
    if (java.text.Normalizer.isNormalized(s, java.text.Normalizer.Form.NFC))
        /**
         * Each next() ends one grapheme, so an empty string counts 0.
         */
        java.text.BreakIterator.getCharacterInstance().run { setText(s); var n = 0; while (next() != java.text.BreakIterator.DONE) n++; n }
    else s.codePointCount(0, s.length)

/**
 * Direct grid→text for the copy selection mode. Reads the [GotmuxLogic.Snapshot] cells, not the rendered glyphs.
 * Pure.
 */
object GotmuxPlain {

    /** A repeated cell's payload takes its graphemes; the remaining (repeat − graphemes) cols are spaces.
     *  Empty cells become a space. Trailing spaces trimmed (ONLY ' ', not \n/\t/NBSP). */
    fun row(cells: List<GotmuxLogic.Cell>): String {
        val s = StringBuilder()
        for (c in cells) {
            // An empty payload becomes one space and so counts as one grapheme when padding.
            val t = c.t.ifEmpty { " " }
            s.append(t)
            val n = graphemes(t)
            // For example, r=3 with payload "a" appends "a" plus 2 spaces; a payload at least r
            // graphemes wide gets no padding.
            if (c.r > 1 && n < c.r) s.append(" ".repeat(c.r - n))   // missing payload → space cols
        }
        return s.toString().trimEnd(' ')
    }

    /** Rows 0 until snap.rows, top→bottom; rows without cells become "". */
    fun viewport(snap: GotmuxLogic.Snapshot): List<String> =
        (0 until maxOf(0, snap.rows)).map { y -> if (y < snap.cells.size) row(snap.cells[y]) else "" }
}
