package com.selvalio.ags.data

/** A selectable agent; `note` tells why it can't be used yet. */
data class AgentOption(
    val id: String,
    val name: String,
    val usable: Boolean,
    val installed: Boolean,
) {
    /**
     * Installation is checked first, so an agent neither installed nor usable gets only the
     * install note.
     */
    val note: String? get() = when {
        !installed -> "chưa cài"
        !usable -> "chưa đăng nhập"
        else -> null
    }
}
