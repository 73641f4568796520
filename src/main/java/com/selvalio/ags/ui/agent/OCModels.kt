package com.selvalio.ags.ui.agent

import org.json.JSONObject

/**
 * Catalog of models: all model ids, the free subset, the default model and when the list was updated.
 */
data class OCModels(
    val models: List<String> = emptyList(),
    val free: Set<String> = emptySet(),
    val def: String = "",
    val updatedAt: String? = null,
) {
    // Free tier first; stable within each group.
    val sorted: List<String> get() = models.filter { it in free } + models.filter { it !in free }

    companion object {
        /** Drop the `opencode/` provider prefix for display. */
        fun displayName(m: String): String = if (m.startsWith("opencode/")) m.removePrefix("opencode/") else m

        /**
         * Throws JSONException if raw is not a JSON object. Missing "models" or "free" arrays give
         * empty lists, blank entries are dropped, a missing "default" becomes "" and an empty
         * "updated_at" becomes null.
         */
        fun parse(raw: String): OCModels {
            val j = JSONObject(raw)
            val arr = j.optJSONArray("models")
            val models = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optString(it)?.takeIf { s -> s.isNotEmpty() } }
            val farr = j.optJSONArray("free")
            // Free ids are not checked against models, so sorted only lists free ids that also
            // appear in models.
            val free = (0 until (farr?.length() ?: 0)).mapNotNull { farr?.optString(it)?.takeIf { s -> s.isNotEmpty() } }.toSet()
            val def = j.optString("default", "")
            return OCModels(models, free, def, j.optString("updated_at", "").ifEmpty { null })
        }

        // Sample data for the mockup.
        fun mockDemo() = OCModels(
            models = listOf("opencode/claude-sonnet-4-5", "opencode/big-pickle", "opencode/gpt-5.2", "opencode/grok-code", "opencode/minimax-m2.5-free"),
            free = setOf("opencode/big-pickle", "opencode/grok-code", "opencode/minimax-m2.5-free"),
            def = "opencode/big-pickle",
            updatedAt = "01:20",
        )
    }
}
