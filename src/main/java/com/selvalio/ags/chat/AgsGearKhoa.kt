/*
 * Lists the settings keys, each pairing a stored key string with its display label.
 */
package com.selvalio.ags.chat

/** Khóa cài đặt. */
enum class AgsGearKhoa(val key: String, val ten: String) {
    PLAYLIST("playlist", "Playlist LLM"),
    MODEL("model", "Model"),
    THINKING("thinking", "Thinking level"),
    HOAT_CANH("hoat_canh", "Hoạt cảnh"),
    THEME("theme", "Theme"),
}
