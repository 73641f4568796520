package com.selvalio.ags.chat.gotmux

/** Quét 1 HÀNG grid tìm ĐƯỜNG DẪN dưới ngón tay. THUẦN. */
object GotmuxPathFind {

    /** Một ô riêng (chữ, erase, trống) dưới 1 ký tự tap. */
    fun cot(cells: List<Pair<String, Int>>): List<String> {
        val o = mutableListOf<String>()
        for ((raw, width) in cells) {
            val t = if (raw.isEmpty()) " " else raw
            val gs = graphemesOf(t)
            // This keeps list indices equal to grid columns. A wide cell splitting into exactly
            // its width in graphemes gets one per column; otherwise its text fills the first
            // column and the rest get "".
            if (width > 1 && gs.size == width) o.addAll(gs) else {
                o.add(t); repeat(maxOf(0, width - 1)) { o.add("") }
            }
        }
        return o
    }

    // Stopset = mọi khoảng trắng + ngoặc markdown (đường ta quan tâm quanh đó).
    val DUNG = setOf("`", "\"", "'", "<", ">", "(", ")", "[", "]")
    private fun ngat(t: String): Boolean = when {
        t.isEmpty() -> false
        t.all { it.isWhitespace() } -> true
        else -> t in DUNG
    }
    private const val PREV_BLOCK = "_/.~-"
    private const val TAIL_STRIP = ".,;:!?*"

    // Điểm vào rễ hệ thống.
    val GOC = listOf("/Users/", "/home/", "/root/", "/private/", "/tmp/", "/opt/", "/Volumes/")
    private val GOC_GRAPHEMES: List<List<String>> = GOC.map { graphemesOf(it) }
    private val GOTO_RE = Regex(""":([0-9]+(:[0-9]+)?)$""")

    /** Đường tuyệt đối dưới ngón tay, hoặc null. goto = `dòng[:cột]` đuôi (rỗng nếu không). */
    data class PathHit(val path: String, val goto: String)

    private fun isPrevTokenChar(g: String): Boolean {
        if (g.isEmpty()) return false
        val cp = g.codePointAt(0)
        return when {
            Character.isLetterOrDigit(cp) -> true
            g.length == 1 -> PREV_BLOCK.indexOf(g[0]) >= 0
            else -> false
        }
    }

    fun at(cells: List<String>, col: Int): PathHit? {
        // A tap on a continuation cell ("") or a stop character never yields a path.
        if (col < 0 || col >= cells.size || cells[col].isEmpty() || ngat(cells[col])) return null
        var a = col
        var b = col + 1
        while (a > 0 && !ngat(cells[a - 1])) a--
        while (b < cells.size && !ngat(cells[b])) b++
        val tok = graphemesOf(cells.subList(a, b).joinToString(""))
        val tai = graphemesOf(cells.subList(a, col).joinToString("")).size

        var dau = -1
        for (g in GOC_GRAPHEMES) {
            if (tok.size < g.size) continue
            // Only roots starting at or before the tapped column count, so the tap never lies
            // before the root.
            for (i in 0..(minOf(tai, tok.size - g.size))) {
                if (tok.subList(i, i + g.size) != g) continue
                val truoc = if (i == 0) null else tok[i - 1]
                // A root preceded by a letter, digit or one of _/.~- is mid-token and skipped,
                // e.g. "x/tmp/".
                if (truoc != null && isPrevTokenChar(truoc)) continue
                // Chỉ xét vị trí khớp hợp lệ đầu tiên của mỗi gốc.
                if (dau < 0 || i < dau) dau = i
                break
            }
        }
        if (dau < 0) return null

        var p = tok.subList(dau, tok.size).joinToString("")
        // Trailing punctuation such as the final dot in "/tmp/a.kt." is removed before the goto
        // suffix is read.
        while (p.isNotEmpty() && TAIL_STRIP.indexOf(p.last()) >= 0) p = p.dropLast(1)
        var go = ""
        val m = GOTO_RE.find(p)
        // Example: "/tmp/a.kt:12:3" gives path "/tmp/a.kt" and goto "12:3".
        if (m != null) { go = m.groupValues[1]; p = p.substring(0, m.range.first) }

        val pLen = graphemesOf(p).size
        val goLen = if (go.isEmpty()) 0 else graphemesOf(go).size + 1
        // Directory paths ending in "/" are rejected. So are taps landing beyond the path plus
        // ":goto", e.g. on stripped trailing punctuation.
        if (p.endsWith("/") || (tai - dau) >= pLen + goLen) return null
        return PathHit(p, go)
    }
}
