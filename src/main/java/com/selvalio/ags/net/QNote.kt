package com.selvalio.ags.net

/** Cau truc 1 QNote: id, noi dung, ghim. */
data class QNote(
    val id: Long,
    val text: String,
    val pinned: Boolean = false
)
