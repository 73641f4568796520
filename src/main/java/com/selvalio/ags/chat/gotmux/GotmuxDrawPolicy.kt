/*
 * Decides which screen rows need redrawing and how one cell's text becomes glyph draw commands.
 * dirtyRows compares old and new rows with their cursor values, or returns null to ask for a full
 * redraw. veGlyph draws the text whole when span is 1 or the text is ASCII. Otherwise it uses
 * cachGlyph to map one char to each column, and falls back to columns to give one grapheme per
 * column.
 */
package com.selvalio.ags.chat.gotmux

import java.text.BreakIterator
import java.text.Normalizer

object GotmuxDrawPolicy {

    fun <R> dirtyRows(
        old: List<R>, new: List<R>, rows: Int,
        oldCursor: (Int) -> Int, newCursor: (Int) -> Int,
        drawnHist: Int, hist: Int
    ): List<Int>? {
        // A history count change shifts row indices, so null tells the caller to redraw every row.
        if (drawnHist != hist) return null
        val out = ArrayList<Int>()
        for (r in 0 until rows) {
            val a = old.getOrNull(r); val b = new.getOrNull(r)
            // A row missing from either list reads as null, so a list length change marks that row
            // dirty.
            if (a != b || oldCursor(r) != newCursor(r)) out.add(r)
        }
        return out
    }

    data class GlyphCmd(val col: Int, val text: String, val isFallback: Boolean)

    fun laAscii(text: String): Boolean { for (c in text) { if (c.code > 127) return false }; return true }

    fun pinChars(text: String, span: Int): Boolean = span > 1 && !laAscii(text)

    fun cachGlyph(text: String, span: Int): String? {
        if (span <= 0) return null
        val n = Normalizer.normalize(text, Normalizer.Form.NFC)
        // Length, code point count and grapheme count must all equal span; a surrogate-pair emoji
        // fails the code point check.
        if (n.length != span) return null
        if (n.codePointCount(0, n.length) != span) return null
        if (graphemeCount(n) != span) return null
        return n
    }

    private fun graphemeCount(s: String): Int {
        val bi = BreakIterator.getCharacterInstance()
        bi.setText(s)
        var n = 0
        var start = bi.first(); var end = bi.next()
        while (end != BreakIterator.DONE) { if (end > start) n++; start = end; end = bi.next() }
        return n
    }

    fun veGlyph(text: String, span: Int, hasMonoGlyph: (Char) -> Boolean): List<GlyphCmd> {
        if (text.isEmpty() || span <= 0) return emptyList()
        if (!pinChars(text, span)) return listOf(GlyphCmd(0, text, false))
        val n = cachGlyph(text, span)
        if (n != null) {
            val out = ArrayList<GlyphCmd>()
            val monoBuf = StringBuilder()
            var monoStart = -1
            fun flushMono() {
                // Runs of chars with a mono glyph merge into one command at the run's first
                // column.
                if (monoBuf.isNotEmpty()) { out.add(GlyphCmd(monoStart, monoBuf.toString(), false)); monoBuf.setLength(0); monoStart = -1 }
            }
            for (col in 0 until n.length) {
                val ch = n[col]
                if (hasMonoGlyph(ch)) { if (monoStart < 0) monoStart = col; monoBuf.append(ch) }
                else { flushMono(); out.add(GlyphCmd(col, ch.toString(), true)) }
            }
            flushMono()
            return out
        }
        // Only a single-char grapheme with a mono glyph avoids the fallback flag.
        return columns(text, span).map { (g, col) ->
            val mono = g.length == 1 && hasMonoGlyph(g[0])
            GlyphCmd(col, g, !mono)
        }
    }

    fun columns(text: String, span: Int): List<Pair<String, Int>> {
        if (text.isEmpty() || span <= 0) return emptyList()
        val out = ArrayList<Pair<String, Int>>()
        val bi = BreakIterator.getCharacterInstance()
        bi.setText(text)
        var col = 0
        var start = bi.first(); var end = bi.next()
        // Graphemes past span are dropped, and shorter text yields fewer pairs.
        while (end != BreakIterator.DONE && col < span) {
            if (end > start) { out.add(text.substring(start, end) to col); col++ }
            start = end; end = bi.next()
        }
        return out
    }

    const val MAX_FPS = 20
    /**
     * 1000 / 20 gives a 50 ms interval.
     */
    const val FRAME_INTERVAL_MS = 1000L / MAX_FPS
}
