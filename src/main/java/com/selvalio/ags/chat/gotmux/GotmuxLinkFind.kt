/*
 * Finds http and https links in rows of cells and maps each link back to the cells it covers.
 * findRows groups consecutive rows that joinRule says continue one another, up to JOIN_MAX_ROWS
 * rows, and flattens their cells. It then runs find over those cells. find looks for a scheme,
 * extends over urlChars, trims trailing punctuation and keeps only matches that have a host. The
 * result has one entry per row: null when the row has no link, otherwise a list giving each cell's
 * url or null.
 */
package com.selvalio.ags.chat.gotmux

internal object GotmuxLinkFind {
    const val JOIN_MAX_ROWS = 40
    const val URL_MAX = 2048

    val urlChars: Set<String> =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!\$&'()*+,;=%"
            .map { it.toString() }.toSet()

    val tailPunct: Set<String> = setOf(".", ",", ";", ":", "!", "?", "'", ")", "]", "}", "\"", "*")

    // Letters and any kind of number count as word characters; a scheme directly
    // after one is not taken as the start of a link.
    private fun isWordChar(g: String): Boolean {
        val cp = g.codePointAt(0)
        if (Character.isLetter(cp)) return true
        when (Character.getType(cp).toByte()) {
            Character.DECIMAL_DIGIT_NUMBER, Character.LETTER_NUMBER, Character.OTHER_NUMBER -> return true
        }
        return false
    }

    data class Hit(val start: Int, val end: Int, val url: String)

    fun find(cells: List<String>): List<Hit> {
        val chars = ArrayList<String>()
        val owner = ArrayList<Int>()
        for ((i, t) in cells.withIndex()) {
            // An empty cell counts as one space so it still yields a grapheme. owner records the
            // source cell of each grapheme, so hit positions map back to cell indices.
            val g = graphemesOf(t.ifEmpty { " " })
            for (ch in g) {
                chars.add(ch)
                owner.add(i)
            }
        }
        if (chars.size < 8) return emptyList()
        val out = ArrayList<Hit>()
        var i = 0
        while (i < chars.size) {
            val len = schemeLen(chars, i)
            if (len == null || (i != 0 && isWordChar(chars[i - 1]))) {
                i++
                continue
            }
            var j = i + len
            while (j < chars.size && urlChars.contains(chars[j])) j++
            var e = j
            trimLoop@ while (e > i + len) {
                val c = chars[e - 1]
                if (c !in tailPunct) break
                if (c == ")" && chars.subList(i, e).count { it == ")" } <= chars.subList(i, e).count { it == "(" }) break
                if (c == "]" && chars.subList(i, e).count { it == "]" } <= chars.subList(i, e).count { it == "[" }) break
                e--
            }
            if (e > i + len) {
                val url = chars.subList(i, e).joinToString("")
                // end is one past the cell that holds the last kept grapheme, so a hit covers
                // cells [start, end).
                if (hasHost(url)) out.add(Hit(owner[i], owner[e - 1] + 1, url))
            }
            i = maxOf(j, i + 1)
        }
        return out
    }

    private fun schemeLen(c: List<String>, i: Int): Int? {
        for (pre in listOf("https://", "http://")) {
            val p = graphemesOf(pre)
            if (i + p.size <= c.size) {
                var ok = true
                for (k in p.indices) {
                    if (c[i + k].lowercase() != p[k]) { ok = false; break }
                }
                if (ok) return p.size
            }
        }
        return null
    }

    private fun hasHost(url: String): Boolean {
        val k = url.indexOf("://")
        if (k < 0) return false
        val rest = url.substring(k + 3)
        var end = rest.length
        for (i in rest.indices) if (rest[i] == '/' || rest[i] == '?' || rest[i] == '#') { end = i; break }
        return rest.substring(0, end).any { it.isLetter() || it.isDigit() }
    }

    // --- join rule over row signals ---
    private class LastRun(val run: String, val whole: Boolean, val last: String?)

    private fun charsOf(cells: List<String>): List<String> =
        cells.flatMap { graphemesOf(it.ifEmpty { " " }) }

    private fun lastRun(cells: List<String>): LastRun {
        val c = charsOf(cells)
        var e = c.size
        var a = e
        while (a > 0 && urlChars.contains(c[a - 1])) a--
        return LastRun(c.subList(a, e).joinToString(""), a == 0 && e > 0, if (e > 0) c[e - 1] else null)
    }

    private fun firstChar(cells: List<String>): String =
        cells.firstOrNull()?.takeIf { it.isNotEmpty() }?.let { graphemesOf(it).first() } ?: " "

    /**
     * Returns the pair (join, heuristic). An explicit wrap flag on the upper row decides alone.
     * Otherwise the rows join, marked heuristic, only in one case: the upper row is full, and it
     * ends in a non-punctuation URL character. That ending run must contain a scheme, or span the
     * whole row while continuing a join. The lower row must also start with a URL character.
     */
    fun joinRule(a: GotmuxLinkRow, b: GotmuxLinkRow, touch: Boolean, noJoin: Boolean): Pair<Boolean, Boolean> {
        if (noJoin) return false to false
        if (a.wrap == true) return true to false
        if (a.wrap == false) return false to false
        if (!a.full) return false to false
        val lr = lastRun(a.t)
        val last = lr.last
        if (last == null || !urlChars.contains(last) || tailPunct.contains(last)) return false to false
        val dangUrl = lr.run.lowercase().let { it.contains("http://") || it.contains("https://") } || (touch && lr.whole)
        if (!dangUrl) return false to false
        if (urlChars.contains(firstChar(b.t))) return true to true
        return false to false
    }

    // rows -> per row, null or a list holding the url (or null) of each cell
    fun findRows(rows: List<GotmuxLinkRow>, noJoin: Boolean = false): List<MutableList<String?>?> {
        val n = rows.size
        val res = arrayOfNulls<MutableList<String?>>(n)
        var i = 0
        while (i < n) {
            var j = i; var heur = false; var touch = false
            // Grouping stops at the first pair that does not join. touch tells joinRule that the
            // current row already continues an earlier one.
            while (j + 1 < n && (j - i + 1) < JOIN_MAX_ROWS) {
                val (join, h) = joinRule(rows[j], rows[j + 1], touch, noJoin)
                if (!join) break
                if (h) heur = true
                touch = true
                j++
            }
            val cells = ArrayList<String>()
            val rowOf = ArrayList<Int>()
            val cellIdx = ArrayList<Int>()
            for (r in i..j) rows[r].t.forEachIndexed { c, t -> cells.add(t); rowOf.add(r); cellIdx.add(c) }
            if (cells.joinToString("").lowercase().contains("http")) {
                for (m in find(cells)) {
                    // In a heuristically joined group, a link of URL_MAX graphemes or more that
                    // crosses rows is dropped.
                    if (heur && graphemesOf(m.url).size >= URL_MAX && rowOf[m.end - 1] != rowOf[m.start]) continue
                    for (k in m.start until m.end) {
                        val r = rowOf[k]
                        // A row's list is created only when a link reaches it, so rows without
                        // links stay null.
                        if (res[r] == null) res[r] = MutableList<String?>(rows[r].t.size) { null }
                        res[r]!![cellIdx[k]] = m.url
                    }
                }
            }
            i = j + 1
        }
        return res.toList()
    }
}
