package com.selvalio.ags.ui.chat

/** Detects a full-prompt file link in a message and builds the API path that serves the file. */
object PromptFileLink {
    // Matches /.ags-prompts/<hex id>.md
    private val REGEX = Regex("/\\.ags-prompts/([0-9a-f]{3,16})\\.md")

    /** The prompt file id in a message that links the full prompt; null if there is no such link. */
    fun extractId(text: String): String? {
        // Both the marker phrase and the path are required; a bare path alone yields null.
        if (!text.contains("Đọc prompt đầy đủ tại")) return null
        // Takes only the first match: lowercase hex, 3 to 16 characters.
        return REGEX.find(text)?.groupValues?.getOrNull(1)
    }

    /** API path that serves the prompt file for the given conversation. */
    fun apiPath(id: String, convId: Int) = "api/prompt-file?id=$id&conv=$convId"
}
