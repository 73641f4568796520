package com.selvalio.ags.chat.gotmux

import android.graphics.Typeface
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import java.text.BreakIterator

/**
 * Fixed-grid snapshot → ONE plain string + attribute runs. Color/bold/italic/underline are applied
 * through Android spans. Every cell of every row is represented even when blank, and its starting
 * UTF-16 offset is recorded in [cellStart]; trailing whitespace that ends a row is stripped only
 * AFTER recording, and the recorded offsets are capped to what remains.
 */
data class GotmuxSnapshotDoc(
    /** The whole grid as one string, rows joined by \n (soft-wrapped rows are joined directly). */
    val plain: String,
    /** cellStart[line][column] = UTF-16 offset of that cell's FIRST character in [plain]. */
    val cellStart: List<List<Int>>,
    val segments: List<Seg> = emptyList(),
) {
    val length: Int get() = plain.length
    fun offset(line: Int, cell: Int): Int {
        if (line !in cellStart.indices) return 0
        val r = cellStart[line]
        if (r.isEmpty()) return 0
        // A line index outside the map gives 0, and the cell index is clamped into the row. For
        // example, cell 99 on an 80-cell row reads the last cell, and the result never passes the
        // text end.
        return minOf(r[cell.coerceIn(0, r.lastIndex)], plain.length)
    }

    /** A contiguous same-style run. */
    data class Seg(
        val start: Int,
        val end: Int,
        val fg: Int,
        val bg: Int?,
        val bold: Boolean,
        val italic: Boolean,
        val underline: Boolean,
    )

    /** Build the styled spannable. */
    fun toSpannable(): SpannableStringBuilder {
        val out = SpannableStringBuilder(plain)
        for (s in segments) {
            // Runs that are empty or start past the text are skipped, and the end is clipped, so
            // setSpan never gets a range outside the text.
            if (s.start >= s.end || s.start >= out.length) continue
            val e = minOf(s.end, out.length)
            out.setSpan(ForegroundColorSpan(s.fg), s.start, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            s.bg?.let { out.setSpan(BackgroundColorSpan(it), s.start, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
            // When both flags are set, one BOLD_ITALIC span is used instead of two separate style
            // spans.
            if (s.bold && s.italic) out.setSpan(StyleSpan(Typeface.BOLD_ITALIC), s.start, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            else if (s.bold) out.setSpan(StyleSpan(Typeface.BOLD), s.start, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            else if (s.italic) out.setSpan(StyleSpan(Typeface.ITALIC), s.start, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (s.underline) out.setSpan(UnderlineSpan(), s.start, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return out
    }

    companion object {
        fun build(
            rows: List<List<GotmuxLogic.Cell>>,
            wraps: List<Boolean>?,
            themeFg: Int,
            themeBg: Int,
        ): GotmuxSnapshotDoc {
            val sb = StringBuilder()
            val segs = ArrayList<Seg>()
            val map = ArrayList<List<Int>>(rows.size)
            for ((i, row) in rows.withIndex()) {
                val rowStart = sb.length
                val starts = ArrayList<Int>(row.size)
                // End of the last cell that contains a non-whitespace character; the whitespace
                // tail after it is stripped once all cells of the row are recorded.
                var lastInk = rowStart
                for (c in row) {
                    starts.add(sb.length)
                    var fg = GotmuxLogic.colorArgb(c.fg, themeFg, true)
                    var bg = GotmuxLogic.colorArgb(c.bg, themeBg, false)
                    // Colors are swapped after theme defaults are resolved, so a reversed default
                    // cell draws theme bg on theme fg.
                    if (c.reverse) { val t = fg; fg = bg; bg = t }
                    if (c.faint) {
                        val a = (fg ushr 24) and 0xFF
                        // Faint keeps the RGB and scales alpha to 3/5. For example, alpha 255
                        // becomes 153.
                        fg = (fg and 0x00FFFFFF) or ((a * 3 / 5) shl 24)
                    }
                    val text = when {
                        // Concealed text keeps its UTF-16 length, with at least one space. An
                        // empty cell also becomes one space, so every cell moves the offset
                        // forward.
                        c.conceal -> " ".repeat(c.t.length.coerceAtLeast(1))
                        c.t.isEmpty() -> " "
                        else -> c.t
                    }
                    val from = sb.length
                    sb.append(text)
                    if (from < sb.length) {
                        // A background equal to the theme bg is stored as null, so no background
                        // span is added.
                        segs.add(Seg(from, sb.length, fg, if (bg != themeBg) bg else null, c.bold, c.italic, c.underline))
                    }
                    if (text.any { !it.isWhitespace() }) lastInk = sb.length
                }
                // The whitespace tail is removed only after every cell start is recorded, so the
                // map keeps one entry per cell.
                if (sb.length > lastInk) {
                    sb.delete(lastInk, sb.length)
                    // Runs in the stripped tail are dropped, and a run crossing it is clipped.
                    while (segs.isNotEmpty() && segs.last().end > lastInk) {
                        val s = segs.removeAt(segs.lastIndex)
                        if (s.start < lastInk) { segs.add(s.copy(end = lastInk)); break }
                    }
                }
                // starts may exceed the stripped tail; cap them to the row's end
                val end = sb.length
                // An empty row still maps to its start offset.
                val mapped = if (starts.isEmpty()) listOf(rowStart) else starts.map { minOf(it, end) }
                map.add(mapped)
                // Soft-wrapped rows get no newline, so a wrapped line stays continuous. Null wraps
                // means every row ends with a newline, and the last row never continues.
                val cont = i + 1 < rows.size && wraps?.getOrNull(i) == true
                if (!cont) sb.append('\n')
            }
            // Drop the trailing newlines left by the last row and any blank tail rows.
            while (sb.isNotEmpty() && sb[sb.length - 1] == '\n') sb.deleteCharAt(sb.length - 1)
            val plain = sb.toString()
            // Cap offsets to the final length after trailing newlines are removed.
            val capped = map.map { r -> r.map { minOf(it, plain.length) } }
            // Segments wholly inside a stripped tail are dropped; the rest are clipped.
            val clippedSegs = segs.mapNotNull { s ->
                val e = minOf(s.end, plain.length)
                // For example, a run 10..20 on a 15-char text becomes 10..15, and a run 16..20 is
                // dropped.
                if (s.start >= e) null else s.copy(end = e)
            }
            return GotmuxSnapshotDoc(plain, capped, clippedSegs)
        }

        /** Word range around [at] via BreakIterator; a blank word falls back to the grapheme at [at].
         *  null if [at] is outside [text]. */
        fun wordRange(text: CharSequence, at: Int): IntRange? {
            if (at !in text.indices) return null
            val s = text.toString()
            val bi = BreakIterator.getWordInstance().apply { setText(s) }
            // The boundary after [at] is the word end, and the boundary before that end is the
            // word start.
            val end = bi.following(at).let { if (it == BreakIterator.DONE) s.length else it }
            val start = bi.preceding(end).let { if (it == BreakIterator.DONE) 0 else it }
            // A whitespace-only run falls back to the grapheme at [at].
            if (start < end && s.substring(start, end).isBlank()) return graphemeRange(s, at)
            return if (end > start) start until end else graphemeRange(s, at)
        }

        /** Grapheme cluster containing [at]. */
        private fun graphemeRange(text: String, at: Int): IntRange? {
            val bi = BreakIterator.getCharacterInstance().apply { setText(text) }
            // The boundary before at+1 is the start of the cluster that holds [at].
            var s = bi.preceding(at + 1); if (s == BreakIterator.DONE) s = 0
            var e = bi.following(at); if (e == BreakIterator.DONE) e = text.length
            return if (e > s) s until e else null
        }
    }
}
