package com.selvalio.ags.ui.chat

object DraftPolicy {
    /** Returns true only when sent is non-blank and matches the current input (ignoring surrounding whitespace). */
    fun shouldClearDraft(sent: String, input: String): Boolean {
        // A blank `sent` never clears the draft. For example, " hi " matches "hi", but "   " never
        // does.
        return sent.trim().isNotEmpty() && sent.trim() == input.trim()
    }
}
