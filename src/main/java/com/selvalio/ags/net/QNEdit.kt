package com.selvalio.ags.net

/**
 * Local block shaping for the summary and tags commands, plus the prompts
 * they send.
 */
object QNEdit {
    /** Keeps only the `#tag` words of a model reply, joined by single spaces. */
    fun tagsLine(out: String): String =
        out.split(Regex("\\s+")).filter { it.startsWith("#") && it.length > 1 }.joinToString(" ")

    const val SUMMARY_PROMPT =
        "Tóm tắt ghi chú sau bằng tiếng Việt trong 1–3 câu, giữ con số và tên riêng. " +
        "Chỉ trả về phần tóm tắt, không thêm lời dẫn."
    const val TAGS_PROMPT =
        "Đặt 3–5 thẻ tiếng Việt ngắn cho ghi chú sau, mỗi thẻ viết liền bằng dấu gạch " +
        "dưới, bắt đầu bằng #, cùng một dòng. Chỉ trả về dòng thẻ."

    /**
     * Base blocks: the note's existing blocks, or a single text block seeded from the
     * whole body when the note has none.
     */
    private fun base(n: QNoteFull): MutableList<QNBlock> =
        if (n.blocks.isEmpty()) mutableListOf(QNBlock(QNBlock.Kind.TEXT, text = n.text))
        else n.blocks.toMutableList()

    /**
     * Puts the "Tóm tắt: ..." line as the first block, replacing an existing summary
     * block so it never stacks.
     */
    fun withSummary(n: QNoteFull, line: String): List<QNBlock> {
        val b = base(n)
        // Only the first block is checked, and media blocks are never removed. Replacing the old
        // line keeps repeated summaries to one.
        if (b.firstOrNull()?.let { !it.isMedia && it.text.startsWith("Tóm tắt:") } == true) b.removeAt(0)
        b.add(0, QNBlock(QNBlock.Kind.TEXT, text = "Tóm tắt: $line"))
        return b
    }

    /** Puts the #tags line as the last block, replacing an existing tags block. */
    fun withTags(n: QNoteFull, line: String): List<QNBlock> {
        val b = base(n)
        // Any existing last non-media block whose text starts with "#" is replaced, even one not written by
        // withTags; a block seeded from the body is kept.
        if (n.blocks.isNotEmpty() && b.lastOrNull()?.let { !it.isMedia && it.text.startsWith("#") } == true) b.removeAt(b.lastIndex)
        // The line is appended even when empty, e.g. when tagsLine found no tags.
        b.add(QNBlock(QNBlock.Kind.TEXT, text = line))
        return b
    }

    /**
     * The note's readable body: the plain `text` when there are no blocks, otherwise
     * each block's text (a media block's transcript), trimmed, non-empty, one per line.
     * A body that only repeats the title counts as empty.
     */
    fun bodyText(n: QNoteFull): String {
        // With no blocks, the body text is used untrimmed. Block text is trimmed, and empty or RAW
        // blocks drop out.
        val t = if (n.blocks.isEmpty()) n.text
        else n.blocks.map { (if (it.isMedia) it.transcript else it.text).trim() }
            .filter { it.isNotEmpty() }.joinToString("\n")
        // The match must be exact: a title "Mua sắm" with body "Mua sắm" gives "".
        return if (t == n.title) "" else t
    }
}
