package com.selvalio.ags.ui.inbox

import com.selvalio.ags.data.AgsInbox
import java.io.File

/**
 * Tóm tắt — TRUNG TÂM một nơi.
 */
object SummarizeCenter {

    /** Cờ cho phép chạy tóm tắt. */
    var canRun: Boolean = true

    sealed class State {
        data class Running(val stage: String, val preview: String = "") : State()
        data class Done(val text: String, val info: String) : State()
        data class Failed(val msg: String) : State()
    }

    /**
     * Stub LAB: "tóm tắt" = bản làm-sạch của nguồn (bỏ dòng trống, tối đa 4000 ký tự) → .md.
     * Trả về cặp (tên tệp, nội dung UTF-8).
     */
    fun stubSummarize(item: AgsInbox.Item): Pair<String, ByteArray> {
        // Any read failure yields the "(trống)" placeholder; the whole file is read, then only the
        // first 4000 characters are kept.
        val src = runCatching { File(item.path).readText().take(4_000) }
            .getOrDefault("(trống)")
        val out = buildString {
            appendLine("# Tóm tắt — ${item.name}")
            appendLine()
            appendLine("AGS-SUMMARIZE-STUB")
            appendLine()
            appendLine("## Nội dung đã làm sạch")
            // Blank lines are dropped and each kept line becomes a "- " bullet; with none left, a
            // single placeholder bullet is written.
            appendLine(src.lines().filter { it.isNotBlank() }.joinToString("\n") { "- $it" }
                .ifBlank { "- (không có dòng)" })
            appendLine()
            appendLine("## Ý chính")
            appendLine("- (lab) Tóm tắt stub từ ${item.name}.")
        }
        // Only the last extension is cut: "a.b.txt" gives "a.b-tom-tat.md", and a name with no dot
        // is kept whole.
        return item.name.substringBeforeLast('.') + "-tom-tat.md" to out.toByteArray()
    }
}
