/*
 * Splits markdown text into an ordered list of typed blocks in one pass over its lines. A flag
 * tracks whether a code fence is open, and separate buffers collect code and paragraph text until
 * a heading, a blank line or a fence ends them.
 */
package com.selvalio.ags.ui.personal

// Lightweight markdown → blocks parser: # titles, ## headers,
// ``` code fences and paragraphs.
object LicenseDoc {

    sealed class Block {
        data class Title(val t: String) : Block()
        data class Header(val t: String) : Block()
        data class Para(val t: String) : Block()
        data class Code(val t: String) : Block()
    }

    fun parse(md: String): List<Block> {
        val out = ArrayList<Block>()
        val para = StringBuilder()
        val code = StringBuilder()
        var inCode = false

        fun flushPara() {
            if (para.isNotBlank()) out.add(Block.Para(para.toString().trim()))
            para.setLength(0)
        }

        for (rawLine in md.lines()) {
            val line = rawLine
            val trimmed = line.trimStart()

            // A line whose trimmed start is three backticks opens or closes a fence, even when a
            // language tag follows the backticks.
            if (trimmed.startsWith("```")) {
                if (inCode) {
                    out.add(Block.Code(code.toString().trimEnd()))
                    code.setLength(0)
                } else {
                    flushPara()
                }
                inCode = !inCode
                continue
            }
            if (inCode) {
                code.append(line).append('\n')
                continue
            }

            when {
                // Headings are matched on the untrimmed line, so an indented heading line joins
                // the paragraph instead.
                line.startsWith("## ") -> {
                    flushPara()
                    out.add(Block.Header(line.removePrefix("## ").trim()))
                }
                line.startsWith("# ") -> {
                    flushPara()
                    out.add(Block.Title(line.removePrefix("# ").trim()))
                }
                line.isBlank() -> flushPara()
                else -> {
                    // Lines are trimmed and joined with newlines, so "a" followed by "  b" gives
                    // "a\nb".
                    if (para.isNotEmpty()) para.append('\n')
                    para.append(line.trim())
                }
            }
        }
        flushPara()
        // A fence that is never closed still yields its code at the end of the input.
        if (inCode && code.isNotBlank()) {
            out.add(Block.Code(code.toString().trimEnd()))
        }
        return out
    }
}
