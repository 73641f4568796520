package com.selvalio.ags.chat.gotmux

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure, Android-free core of the Gotmux mobile client: the packed-frame cell
 * model, row expansion, tmux-colour mapping, key mapping and input policy.
 *
 * Kept as pure [JSONObject]/String code with NO android.* or Compose dependencies.
 */
object GotmuxLogic {

    /** Client→server input cap (UTF-8 bytes). */
    const val MAX_PASTE_BYTES = 256 * 1024

    /** Hard ceiling for one inbound WebSocket message (UTF-8 bytes). */
    const val MAX_WS_BYTES = 1024 * 1024

    /** Upper bound for retained history lines. */
    const val MAX_HISTORY_LINES = 2_000

    /** History is fetched in chunks, never as one large frame. */
    const val HISTORY_CHUNK_N = 200

    /** Minimum usable grid width. */
    const val MIN_COLUMNS = 46

    /** The allowlisted named keys accepted in `btn` input frames. */
    val NAMED_KEYS: Set<String> = setOf(
        "Enter", "Escape", "Tab", "BTab", "BSpace", "Up", "Down", "Right", "Left",
        "Home", "End", "PageUp", "PageDown", "C-c", "C-d", "C-l", "C-o", "C-r",
        "y", "n", "a", "/", "1", "2", "3",
    )

    /**
     * Validates a cell hyperlink before it may become an onClick intent target;
     * only explicit http/https/mailto survive.
     */
    fun safeHref(raw: String?): String {
        val h = raw?.trim().orEmpty()
        // Empty or 2048-plus character links are rejected outright.
        if (h.isEmpty() || h.length >= 2048) return ""
        // Any control character or space anywhere rejects the link, so embedded whitespace cannot
        // split the scheme.
        if (h.any { it.code <= 0x20 }) return ""
        val lower = h.lowercase()
        for (blocked in listOf("javascript:", "data:", "file:", "intent:", "content:", "vbscript:")) {
            if (lower.startsWith(blocked)) return ""
        }
        // Prefixes are compared case-insensitively, but the original casing is returned.
        return if (lower.startsWith("https://") || lower.startsWith("http://") || lower.startsWith("mailto:")) h else ""
    }

    /**
     * Truncates a paste payload to [MAX_PASTE_BYTES] on a valid UTF-8 boundary and
     * decodes it back.
     */
    fun truncatePaste(text: String): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        if (bytes.size <= MAX_PASTE_BYTES) return text
        var end = MAX_PASTE_BYTES
        // The cap may cut inside a multi-byte character, so step back over trailing continuation
        // bytes (10xxxxxx) first.
        while (end > 0 && (bytes[end - 1].toInt() and 0xC0) == 0x80) end--
        if (end > 0 && (bytes[end - 1].toInt() and 0x80) != 0) {
            // Then drop the lead byte too. The result never ends in a partial sequence and can be
            // a few bytes under the cap. Example: with a 3-byte character starting at index
            // 262142, end goes 262144 → 262143 → 262142.
            while (end > 0 && (bytes[end - 1].toInt() and 0xC0) == 0xC0) end--
        }
        return String(bytes, 0, end, Charsets.UTF_8)
    }

    /**
     * Maps a raw key byte or ESC-prefixed key sequence to the named-key token for
     * the `btn` input frame. Returns null for anything that is not a known named key.
     */
    fun mapRawToNamedKey(bytes: ByteArray): String? {
        if (bytes.isEmpty()) return null
        if (bytes.size == 1) {
            return when (bytes[0].toInt() and 0xFF) {
                0x03 -> "C-c"
                0x04 -> "C-d"
                0x09 -> "Tab"
                0x0F -> "C-o"
                0x7F, 0x08 -> "BSpace"
                // CR and LF both map to Enter, and DEL and BS both map to BSpace.
                0x0D, 0x0A -> "Enter"
                0x1B -> "Escape"
                0x0C -> "C-l"
                0x12 -> "C-r"
                'y'.code -> "y"
                'n'.code -> "n"
                'a'.code -> "a"
                '/'.code -> "/"
                '1'.code -> "1"
                '2'.code -> "2"
                '3'.code -> "3"
                else -> null
            }
        }
        // Multi-byte escapes that are exactly CSI/SS3 navigation keys. Matched as
        // the full sequence; anything longer or unknown maps to null (dropped).
        return when (String(bytes, Charsets.UTF_8)) {
            "\u001b[A" -> "Up"
            "\u001b[B" -> "Down"
            "\u001b[C" -> "Right"
            "\u001b[D" -> "Left"
            "\u001b[H", "\u001bOH" -> "Home"
            "\u001b[F", "\u001bOF" -> "End"
            "\u001b[5~" -> "PageUp"
            "\u001b[6~" -> "PageDown"
            "\u001b[Z" -> "BTab"
            else -> null
        }
    }

    /** One terminal cell as received in a snapshot/live/history frame. */
    data class Cell(
        val t: String = " ",
        val w: Int = 1,
        val r: Int = 1,
        val fg: String = "",
        val bg: String = "",
        val a: Int = 0,
        val l: String = "",
    ) {
        /**
         * Attribute bits are 1 bold, 2 faint, 4 italic, 32 reverse, 64 conceal and 256 underline.
         * `and` binds tighter than `!=`, so this reads (a and 1) != 0.
         */
        val bold get() = a and 1 != 0
        val faint get() = a and 2 != 0
        val italic get() = a and 4 != 0
        val reverse get() = a and 32 != 0
        val conceal get() = a and 64 != 0
        val underline get() = a and 256 != 0

        /** Safe link target (http/https/mailto only); empty when absent. */
        val href: String get() = safeHref(l)
    }

    /** Screen snapshot: dimensions, cursor, flags and the expanded grid. */
    data class Snapshot(
        val seq: Long,
        val cols: Int,
        val rows: Int,
        val cx: Int,
        val cy: Int,
        val hidden: Boolean,
        val hist: Int,
        val hbase: Int? = null,
        val dead: Boolean,
        val degraded: Boolean,
        val cells: List<List<Cell>>, // [row][col]
        val wrap: List<Boolean>? = null,
    )

    /** One bounded history chunk. */
    data class HistoryChunk(
        val seq: Long,
        val cols: Int,
        val from: Int,
        val total: Int,
        val hbase: Int? = null,
        val degraded: Boolean,
        val lines: List<List<Cell>>,
    )

    /** Columns a cell occupies: its repeat count for runs, else its width clamped to 1..2. */
    fun cellSpan(c: Cell): Int =
        if (c.r > 1) c.r.coerceAtLeast(1) else c.w.coerceIn(1, 2)

    fun isBlankCell(c: Cell): Boolean {
        val t = c.t
        if (t.isEmpty()) return true
        /**
         * Tab and any Unicode space separator (Zs) count as blank, not only ASCII space.
         */
        return t.all { ch ->
            ch == ' ' || ch == '\t' || Character.getType(ch) == Character.SPACE_SEPARATOR.toInt()
        }
    }

    /**
     * Expands a packed row to exactly [cols] positional cells. Single-grapheme text
     * takes the first cell of its span with blank spacers after it; multi-grapheme
     * text gets one grapheme per cell within its span. Blank or concealed cells
     * become blank cells.
     */
    fun expandRow(row: List<Cell>, cols: Int): List<Cell> {
        if (cols <= 0) return emptyList()
        val out = ArrayList<Cell>(cols)
        for (c in row) {
            if (out.size >= cols) break
            // The span is clipped to the remaining columns, so an oversized run or wide cell never
            // pushes the row past cols.
            val span = cellSpan(c).coerceAtMost(cols - out.size)
            // Concealed text is never emitted; it becomes ordinary blank cells.
            if (isBlankCell(c) || c.conceal) {
                repeat(span) { out.add(Cell()) }
                continue
            }
            val graphemes = graphemesOf(c.t.ifEmpty { " " })
            if (graphemes.size <= 1) {
                out.add(c.copy(t = graphemes.firstOrNull() ?: " ", w = 1, r = 1))
                // A width-2 glyph keeps its text in the first column and a blank spacer in the
                // second.
                repeat(span - 1) { out.add(Cell()) }
            } else {
                var placed = 0
                for (g in graphemes) {
                    if (placed >= span || out.size >= cols) break
                    out.add(c.copy(t = g, w = 1, r = 1))
                    placed++
                }
                while (placed < span && out.size < cols) {
                    out.add(Cell())
                    placed++
                }
            }
        }
        while (out.size < cols) out.add(Cell())
        return out
    }

    /**
     * Writes an expanded [src] row over an expanded [dst] row column by column;
     * blank or concealed source cells are written as blank cells.
     */
    fun writeCols(dst: List<Cell>, src: List<Cell>, cols: Int): List<Cell> {
        // Both sides are re-expanded, so packed or already expanded rows are accepted.
        val out = expandRow(dst, cols).toMutableList()
        val updated = expandRow(src, cols)
        for (i in 0 until cols) {
            val u = updated[i]
            // Blank source cells clear the destination; they are not transparent.
            out[i] = if (isBlankCell(u) || u.conceal) Cell() else u
        }
        return out
    }

    fun parseCell(o: JSONObject, colsBudget: Int): Cell? {
        val t = o.optString("t", " ")
        val w = o.optInt("w", 1).coerceIn(1, 2)
        // A repeat count below 1 drops the whole cell; unpackRow skips it rather than failing the
        // row.
        val r = o.optInt("r", 1).takeIf { it >= 1 } ?: return null
        // A repeat run is clamped to the remaining budget, while a repeat-1 cell
        // wider than the budget is narrowed to width 1.
        val span = colsBudget.coerceAtLeast(1)
        val repeat = when {
            r > 1 -> minOf(r, span)
            // A width-2 cell with only one column left is kept as a width-1 cell instead of being
            // dropped.
            w > span -> return Cell(
                t = t, w = 1, r = 1,
                fg = o.optString("fg", ""), bg = o.optString("bg", ""),
                a = o.optInt("a", 0), l = o.optString("l", ""),
            )
            else -> r
        }
        return Cell(
            t = t,
            w = w,
            r = repeat,
            fg = o.optString("fg", ""),
            bg = o.optString("bg", ""),
            a = o.optInt("a", 0),
            l = o.optString("l", ""),
        )
    }

    /** Unpacks one packed row into at most [cols] expanded-grid cells. */
    fun unpackRow(arr: JSONArray?, cols: Int): List<Cell> {
        if (arr == null || cols <= 0) return emptyList()
        val out = ArrayList<Cell>(cols)
        var used = 0
        var i = 0
        while (i < arr.length() && used < cols) {
            val o = arr.optJSONObject(i++) ?: continue
            val budget = cols - used // a repeat run can never grow past this
            val cell = parseCell(o, budget) ?: continue
            val span = cellSpan(cell)
            // parseCell already caps runs and narrows wide cells to the budget, so a wide cell
            // only gets here if it does not fit. Even then it is clipped to the columns left and
            // parsing stops.
            if (used + span > cols) {
                val fit = cols - used
                if (fit > 0) out.add(if (cell.r > 1) cell.copy(r = fit) else cell.copy(w = 1, r = 1))
                break
            }
            out.add(cell)
            used += span
        }
        return out
    }

    internal fun optIntOrNull(o: JSONObject, k: String): Int? = when (val v = o.opt(k)) {
        is Number -> v.toInt()
        else -> null
    }

    /** Expanded grids are kept within the cell count of one maximal inbound message. */
    private fun gridFits(cols: Int, lines: Int): Boolean =
        cols.toLong() * lines.toLong() <= MAX_WS_BYTES.toLong()

    /**
     * Parses a screen snapshot. Null when the dimensions are not positive, the grid
     * exceeds [MAX_WS_BYTES] cells, or cells are missing.
     */
    fun parseSnapshot(o: JSONObject): Snapshot? {
        val cols = o.optInt("cols", 0)
        val rows = o.optInt("rows", 0)
        if (cols <= 0 || rows <= 0) return null
        if (!gridFits(cols, rows)) return null
        val grid = o.optJSONArray("cells") ?: return null
        val cells = ArrayList<List<Cell>>(rows)
        // Rows past `rows` are ignored, and missing rows are padded below, so the grid is always
        // rows × cols.
        for (r in 0 until minOf(rows, grid.length())) {
            cells.add(expandRow(unpackRow(grid.optJSONArray(r), cols), cols))
        }
        while (cells.size < rows) cells.add(expandRow(emptyList(), cols))
        val wrapArr = o.optJSONArray("wrap")
        // A wrap array whose length differs from rows is discarded entirely rather than partly
        // applied.
        val wrap = if (wrapArr != null && wrapArr.length() == rows) {
            (0 until rows).map { wrapArr.optBoolean(it) }
        } else {
            null
        }
        return Snapshot(
            seq = o.optLong("seq", 0L),
            cols = cols,
            rows = rows,
            cx = o.optInt("cx", 0),
            cy = o.optInt("cy", 0),
            hidden = o.optBoolean("hidden", false),
            hist = o.optInt("hist", 0),
            hbase = optIntOrNull(o, "hbase"),
            dead = o.optBoolean("dead", false),
            degraded = o.optBoolean("degraded", false),
            cells = cells,
            wrap = wrap,
        )
    }

    /**
     * Parses one history chunk for the page width (null when cols or lines are missing,
     * or the expanded lines exceed [MAX_WS_BYTES] cells).
     */
    fun parseHistory(o: JSONObject): HistoryChunk? {
        val cols = o.optInt("cols", 0)
        if (cols <= 0) return null
        val linesArr = o.optJSONArray("lines") ?: return null
        if (!gridFits(cols, linesArr.length())) return null
        val lines = ArrayList<List<Cell>>(linesArr.length())
        for (i in 0 until linesArr.length()) {
            lines.add(expandRow(unpackRow(linesArr.optJSONArray(i), cols), cols))
        }
        return HistoryChunk(
            seq = o.optLong("seq", 0L),
            cols = cols,
            from = o.optInt("from", 0),
            total = o.optInt("total", lines.size),
            hbase = optIntOrNull(o, "hbase"),
            degraded = o.optBoolean("degraded", false),
            lines = lines,
        )
    }

    /** Pads a live-row replacement to exactly [cols] cells; live rows replace their row outright. */
    fun padLiveRow(row: List<Cell>, cols: Int): List<Cell> = expandRow(row, cols)

    /**
     * Maps a tmux colour spec to an ARGB colour: "" keeps [theme] (the caller
     * supplies the theme default per role), RRGGBB true colour, `i0..i255` the
     * 256-colour palette.
     */
    fun colorArgb(spec: String, theme: Int, isFg: Boolean): Int {
        if (spec.isEmpty()) return theme
        if (spec.startsWith("i")) {
            // A non-numeric index keeps the theme colour. Out-of-range indexes are clamped, e.g.
            // i300 uses palette entry 255.
            return ansi256(spec.drop(1).toIntOrNull() ?: return theme, isFg)
        }
        return if (spec.length == 6 && spec.all { it in "0123456789abcdefABCDEF" }) {
            (0xFF000000L or spec.toLong(16)).toInt()
        } else {
            theme
        }
    }

    private fun ansi256(idx: Int, isFg: Boolean): Int {
        val n = idx.coerceIn(0, 255)
        if (n < 16) {
            val base = intArrayOf(
                0x000000, 0xAA0000, 0x00AA00, 0xAA5500, 0x0000AA, 0xAA00AA, 0x00AAAA, 0xAAAAAA,
                0x555555, 0xFF5555, 0x55FF55, 0xFFFF55, 0x5555FF, 0xFF55FF, 0x55FFFF, 0xFFFFFF,
            )
            return (base[n] or (0xFF000000L).toInt())
        }
        if (n < 232) {
            val i = n - 16
            val r = i / 36
            val g = (i % 36) / 6
            val b = i % 6
            // Cube levels are 0, 95, 135, 175, 215 and 255. For example, n=196 gives i=180, r=5,
            // g=0, b=0, which is 0xFFFF0000.
            fun c(v: Int) = if (v == 0) 0 else 55 + v * 40
            return (0xFF000000L.toInt()) or (c(r) shl 16) or (c(g) shl 8) or c(b)
        }
        // The grey ramp runs from 8 (n=232) to 238 (n=255) in steps of 10.
        val v = 8 + (n - 232) * 10
        return (0xFF000000L.toInt()) or (v shl 16) or (v shl 8) or v
    }

    /**
     * A next-page `from` for chunk paging, or null when the caller should stop
     * (empty or short chunk = no more lines).
     */
    fun nextHistoryFrom(requestedFrom: Int, requestedN: Int, gotLines: Int): Int? {
        // Pages only when the chunk came back with all requestedN lines. For example,
        // from=0, n=200, got=200 gives 200. Zero lines, or a short chunk, gives null.
        if (gotLines <= 0 || gotLines < requestedN) return null
        return requestedFrom + gotLines
    }
}
