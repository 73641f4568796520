/*
 * Scopes for browsing history, each with its own display label.
 */
package com.selvalio.ags.ui.chat

/** Phạm vi lịch sử. */
enum class HistScope(val label: String) {
    Chat("Chat"),
    Project("Dự án"),
    All("Tất cả"),
    Fav("\u2665\ufe0e"),
    Sos("SOS"),
}
