package com.selvalio.ags.ui.agent

/**
 * Bảng tên hiển thị và logo của các agent trong AGS. Logo là file SVG/PNG
 * bundle ở assets/icons/agent-*.{svg,png}.
 *
 * Các agent họ bemam dùng tên tiếng Việt có dấu; mam-x giữ tên "Mầm X".
 */
object AgentLogos {
    /** Tên hiển thị theo id. */
    private val names = mapOf(
        "claude" to "Claude Code",
        "codex" to "Codex",
        "cursor" to "Cursor Agent",
        "kiro" to "Kiro",
        "opencode" to "OpenCode",
        "antigravity" to "AntiGravity CLI",
        "grok" to "Grok",
        "hermes" to "Hermes Agent",
        "bemam-mini" to "Bé Mầm Mini",
        "bemam-medium" to "Mầm Ơi",
        "mam-x" to "Mầm X",
    )

    private val known = setOf(
        "claude", "codex", "cursor", "kiro", "opencode",
        "antigravity", "grok", "hermes", "default",
        "bemam-mini", "bemam-medium", "mam-x",
    )

    private val templates = setOf("grok", "cursor", "codex", "kiro", "default")

    fun displayName(agentId: String?): String {
        // Lookups are case-insensitive. Null or empty gives "?", and unknown ids are shown
        // lowercased.
        val id = agentId?.lowercase().orEmpty()
        if (id.isEmpty()) return "?"
        return names[id] ?: id
    }

    /** Trả về tên nhóm: mọi agent họ bemam gộp thành "Bé Mầm". Agent khác
     *  (kể cả mam-x) giữ tên riêng. */
    fun groupName(agentId: String?): String {
        val id = agentId?.lowercase().orEmpty()
        // This is a prefix match, so any id starting with "bemam", including unlisted ones, joins
        // the group. "mam-x" does not.
        return if (id.startsWith("bemam")) "Bé Mầm" else displayName(agentId)
    }

    /** Trả về tên asset (không có extension); id không biết thì dùng "default". */
    fun assetName(agentId: String?): String {
        val id = agentId?.lowercase().orEmpty()
        // The result is always a member of known. Example: "Foo" gives "default", and "Codex"
        // gives "codex".
        return if (id in known && id != "default") id else "default"
    }

    /** Khóa gom nhóm: các agent họ bemam dùng chung một khóa. */
    fun groupKey(agentId: String?): String {
        val id = agentId?.lowercase().orEmpty()
        // Example: "Bemam-Mini" gives "family:bemam", and an unknown id gives "default".
        return if (id.startsWith("bemam")) "family:bemam" else assetName(id)
    }

    /**
     * This expects an asset name from assetName(), not a raw id. "default" counts as a template.
     */
    fun isTemplate(asset: String): Boolean = asset in templates

    /** URL asset của logo: PNG cho họ bemam và mam-x, SVG cho phần còn lại. */
    fun file(asset: String): String = if (asset.startsWith("bemam") || asset == "mam-x") "file:///android_asset/icons/agent-$asset.png" else "file:///android_asset/icons/agent-$asset.svg"
}
