/*
 * Converts Markdown text into an HTML string in two layers. render walks the source line by line
 * and tests each line against the block kinds in a fixed order, emitting fragments into a shared
 * output list. It also keeps pending paragraph lines and a stack of open lists. Every piece of
 * text content passes through inline, which hides code spans, escapes the text, applies the
 * INLINE_RULES regexes and then restores the code. Blockquotes call render recursively, and page
 * wraps a rendered body in a styled HTML document.
 */
package com.selvalio.ags.ui.view

/**
 * Tiny Markdown → HTML renderer for display in an Android WebView.
 * Pure Kotlin, no dependencies.
 *
 * Supports headings, paragraphs, ordered/unordered + nested lists, task lists,
 * blockquotes, fenced code, inline code, bold/italic/strike, links, images, GFM
 * tables, and horizontal rules. Raw HTML inside the source is escaped (shown as text).
 */
object MarkdownHtml {

    /**
     * The fenced-code test runs first so lines inside a fence are never read as headings, lists or
     * tables; the fragments are joined with newlines at the end.
     */
    fun render(md: String): String {
        // CRLF is normalized before splitting so no line keeps a trailing carriage return that
        // would break the regex and prefix checks.
        val lines = md.replace("\r\n", "\n").split("\n")
        val out = ArrayList<String>()
        val para = ArrayList<String>()
        val listStack = ArrayList<ListLevel>()   // open lists: indent + tag
        var i = 0

        // Pending lines are joined with spaces into a single paragraph, and every block branch
        // calls this first so earlier text is emitted before the block.
        fun flushPara() { if (para.isNotEmpty()) { out.add("<p>${inline(para.joinToString(" "))}</p>"); para.clear() } }
        // Pops every open list whose indent is greater than to; the default of -1 closes all lists
        // because indents are never negative. Each pop closes the open li as well as the list tag.
        fun closeLists(to: Int = -1) {
            while (listStack.isNotEmpty() && listStack.last().indent > to) { out.add("</li></${listStack.last().tag}>"); listStack.removeAt(listStack.lastIndex) }
        }

        // Every branch advances i itself and then continues, so exactly one block rule handles
        // each line.
        while (i < lines.size) {
            val line = lines[i]
            val trimmed = line.trim()

            // fenced code block
            if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) {
                flushPara(); closeLists()
                // Only a line starting with the same three characters closes the block, so ``` is
                // not closed by ~~~; an unclosed fence takes every remaining line.
                val fence = trimmed.take(3)
                val code = ArrayList<String>(); i++
                while (i < lines.size && !lines[i].trim().startsWith(fence)) { code.add(lines[i]); i++ }
                i++ // skip closing fence
                out.add("<pre><code>${escape(code.joinToString("\n"))}</code></pre>")
                continue
            }

            // blank line: keep lists open only if the next non-blank line is another list item
            if (trimmed.isEmpty()) { flushPara(); if (listItem(lines.drop(i + 1).firstOrNull { it.trim().isNotEmpty() } ?: "")?.let { false } ?: true) closeLists(); i++; continue }

            // heading
            val m = HEADING.find(trimmed)
            if (m != null) {
                flushPara(); closeLists()
                // The match covers the hashes plus the following whitespace, so counting '#' gives
                // the level, e.g. "### Title" gives h3.
                val level = m.value.count { it == '#' }
                // HEADING_TAIL strips closing hashes, so "## Title ##" renders as just "Title".
                out.add("<h$level>${inline(trimmed.substring(m.range.last + 1).replace(HEADING_TAIL, ""))}</h$level>"); i++; continue
            }

            // horizontal rule
            if (HR.matches(trimmed)) { flushPara(); closeLists(); out.add("<hr>"); i++; continue }

            // table: header row followed by a separator row
            if (trimmed.startsWith("|") && i + 1 < lines.size && TABLE_SEP.containsMatchIn(lines[i + 1].trim())) {
                flushPara(); closeLists()
                // Each separator cell picks an alignment: ":---:" gives center, "---:" gives
                // right, and anything else gives left.
                val aligns = cells(lines[i + 1]).map { when { it.startsWith(":") && it.endsWith(":") -> "center"; it.endsWith(":") -> "right"; else -> "left" } }
                val html = StringBuilder("<div class=\"tbl\"><table><thead><tr>")
                // Header cells beyond the separator's cell count fall back to left alignment.
                cells(line).forEachIndexed { idx, c -> html.append("<th style=\"text-align:${aligns.getOrElse(idx) { "left" }}\">${inline(c)}</th>") }
                // Skips both the header row and the separator row.
                html.append("</tr></thead><tbody>"); i += 2
                // Body rows continue only while the trimmed line starts with a pipe; the first
                // other line ends the table.
                while (i < lines.size && lines[i].trim().startsWith("|")) { html.append("<tr>"); cells(lines[i]).forEachIndexed { idx, c -> html.append("<td style=\"text-align:${aligns.getOrElse(idx) { "left" }}\">${inline(c)}</td>") }; html.append("</tr>"); i++ }
                html.append("</tbody></table></div>"); out.add(html.toString()); continue
            }

            // blockquote (groups consecutive > lines, parsed recursively)
            if (trimmed.startsWith(">")) {
                flushPara(); closeLists()
                val quote = ArrayList<String>()
                // One leading '>' is removed per line, so "> > x" becomes "> x" and the recursive
                // render produces a nested blockquote.
                while (i < lines.size && lines[i].trim().startsWith(">")) { quote.add(lines[i].trim().drop(1).trim()); i++ }
                out.add("<blockquote>${render(quote.joinToString("\n"))}</blockquote>"); continue
            }

            // list item (ul/ol), supports nesting by indent + task checkboxes
            val item = listItem(line)
            if (item != null) {
                flushPara()
                // A deeper indent opens a child list inside the still-open li of the previous
                // item; e.g. "- a" then "  - b" puts a ul inside a's li.
                if (listStack.isNotEmpty() && item.indent > listStack.last().indent) {
                    out.add("<${item.tag}>"); listStack.add(ListLevel(item.indent, item.tag))
                } else {
                    // Deeper levels are closed first. At an equal indent, a switch between ul and
                    // ol closes and reopens the list, and otherwise only the previous li is
                    // closed. Any other case starts a new list level.
                    closeLists(item.indent)
                    if (listStack.isNotEmpty() && listStack.last().indent == item.indent) {
                        if (listStack.last().tag != item.tag) { out.add("</li></${listStack.last().tag}><${item.tag}>"); listStack.last().tag = item.tag } else out.add("</li>")
                    } else { out.add("<${item.tag}>"); listStack.add(ListLevel(item.indent, item.tag)) }
                }
                var body = item.text
                // "[x]" or "[X]" marks the box checked. The li is left open on purpose, to be
                // closed by the next item or by closeLists.
                TASK.find(body)?.let { tm -> val done = tm.value.lowercase().contains("x"); body = body.substring(tm.range.last + 1); out.add("<li class=\"task\"><input type=\"checkbox\" disabled${if (done) " checked" else ""}> ${inline(body)}") } ?: out.add("<li>${inline(body)}")
                i++; continue
            }

            // indented continuation / paragraph line
            if (listStack.isNotEmpty() && line.startsWith("  ")) { out.add(" ${inline(trimmed)}"); i++; continue }
            // A plain unindented line ends all open lists before it joins the pending paragraph.
            closeLists()
            para.add(trimmed); i++
        }
        // Emits a trailing paragraph and closes lists that are still open when the input ends.
        flushPara(); closeLists()
        return out.joinToString("\n")
    }

    private data class ListItem(val indent: Int, val tag: String, val text: String)
    /**
     * tag is mutable so a level can switch between ul and ol in place without changing its indent.
     */
    private data class ListLevel(val indent: Int, var tag: String)
    private val HEADING = Regex("^#{1,6}\\s+"); private val HEADING_TAIL = Regex("\\s+#+\\s*$")
    /**
     * The backreference requires three or more of the same character, with spaces allowed, so "- -
     * -" matches but "-*-" does not.
     */
    private val HR = Regex("^([-*_])(\\s*\\1){2,}$")
    /**
     * Only the start of the row is checked: an optional pipe, an optional colon, then at least two
     * dashes.
     */
    private val TABLE_SEP = Regex("^\\|?\\s*:?-{2,}")
    private val TASK = Regex("^\\[( |x|X)\\]\\s+")
    /**
     * Ordered markers accept "1." or "1)"; "* * *" never reaches UL because the rule check comes
     * earlier in render.
     */
    private val UL = Regex("^[-*+]\\s+"); private val OL = Regex("^\\d+[.)]\\s+")

    private fun listItem(line: String): ListItem? {
        // Leading tabs count as four columns and spaces as one; the sum is compared between items
        // to decide nesting.
        val indent = line.takeWhile { it == ' ' || it == '\t' }.sumOf { if (it == '\t') 4 else 1 }
        val t = line.trim()
        UL.find(t)?.let { return ListItem(indent, "ul", t.substring(it.range.last + 1)) }
        OL.find(t)?.let { return ListItem(indent, "ol", t.substring(it.range.last + 1)) }
        return null
    }
    /**
     * One outer pipe is removed on each side before splitting, so "| a | b |" gives ["a", "b"];
     * every inner pipe splits a cell.
     */
    private fun cells(row: String): List<String> = row.trim().let { (if (it.startsWith("|")) it.drop(1) else it).let { r -> if (r.endsWith("|")) r.dropLast(1) else r } }.split("|").map { it.trim() }

    /**
     * "&" must be replaced first; otherwise the "&" in "&lt;" would be escaped again into
     * "&amp;lt;".
     */
    fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    fun inline(text: String): String {
        val codes = ArrayList<String>()
        var s = CODE_SPAN.replace(text) { m -> codes.add(m.groupValues[1]); "\u0001${codes.size - 1}\u0001" }
        s = escape(s)
        // Order matters: images run before links so "![a](b)" is not taken as a link, and *** runs
        // before ** before * so the longer markers match first.
        for ((re, rep) in INLINE_RULES) s = re.replace(s, rep)
        codes.forEachIndexed { idx, code -> s = s.replace("\u0001${idx}\u0001", "<code>${escape(code)}</code>") }
        return s
    }

    /**
     * Matches single-backtick spans with at least one character inside; "``" is left as text.
     */
    private val CODE_SPAN = Regex("`([^`]+)`")

    // Inline rules in precedence order: image → link → bold/italic → strike → autolink.
    private val INLINE_RULES = listOf(
        Regex("!\\[([^\\]]*)\\]\\(((?:(?i:https?|data):|(?![^)\\s:/?#]*:))[^)\\s]+)[^)]*\\)") to "<img alt=\"\$1\" src=\"\$2\">",
        Regex("\\[([^\\]]+)\\]\\(((?:(?i:https?|mailto|tel):|(?![^)\\s:/?#]*:))[^)\\s]+)[^)]*\\)") to "<a href=\"\$2\">\$1</a>",
        Regex("\\*\\*\\*(.+?)\\*\\*\\*") to "<strong><em>\$1</em></strong>",
        Regex("\\*\\*(.+?)\\*\\*") to "<strong>\$1</strong>",
        Regex("__(.+?)__") to "<strong>\$1</strong>",
        Regex("(?<![\\w*])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![\\w*])") to "<em>\$1</em>",
        Regex("(?<![\\w_])_(?!\\s)(.+?)(?<!\\s)_(?![\\w_])") to "<em>\$1</em>",
        Regex("~~(.+?)~~") to "<del>\$1</del>",
        Regex("(?<![\"=>])(https?://[^\\s<]+)(?![^<>]*>)") to "<a href=\"\$1\">\$1</a>",
    )

    /** Wrap rendered Markdown body in a minimal, light-themed HTML page for the WebView. */
    fun page(body: String, light: Boolean = true): String {
        // The body is inserted verbatim, so callers pass already-rendered HTML such as the output
        // of render.
        return """
        <!doctype html><html><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=4">
        <style>
        :root { color-scheme: light; --fg:#1c1c1e; --muted:#6e6e73; --line:#e5e5ea; --code:#f2f2f7; --accent:#0a84ff; }
        body { font-family: sans-serif; font-size: 17px; line-height: 1.55; color: var(--fg); background:#fff; margin: 0; padding: 16px 18px 48px; word-wrap: break-word; }
        h1,h2,h3,h4,h5,h6 { line-height: 1.25; margin: 1.3em 0 .5em; }
        h1 { font-size: 1.6em; } h2 { font-size: 1.3em; padding-bottom: .25em; border-bottom: 1px solid var(--line); } h3 { font-size: 1.12em; }
        body > :first-child { margin-top: 0; }
        p, ul, ol, blockquote, pre, .tbl { margin: 0 0 .9em; }
        ul, ol { padding-left: 1.4em; } li { margin: .2em 0; } li.task { list-style: none; margin-left: -1.3em; }
        blockquote { border-left: 3px solid var(--line); padding: .1em 0 .1em .9em; color: var(--muted); margin-left: 0; }
        code { font-family: monospace; font-size: 0.88em; background: var(--code); padding: .1em .35em; border-radius: 5px; }
        pre { background: var(--code); padding: 12px 14px; border-radius: 10px; overflow-x: auto; }
        pre code { background: none; padding: 0; font-size: .85em; }
        a { color: var(--accent); text-decoration: none; }
        hr { border: 0; border-top: 1px solid var(--line); margin: 1.4em 0; }
        img { max-width: 100%; border-radius: 8px; }
        .tbl { overflow-x: auto; } table { border-collapse: collapse; font-size: .92em; }
        th, td { border: 1px solid var(--line); padding: 6px 10px; } th { background: var(--code); }
        em { font-style: italic; }
        </style></head><body>$body</body></html>
    """.trimIndent()
    }
}
