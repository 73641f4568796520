package com.selvalio.ags.ui.chat

/**
 * An entry in the combo picker: its label, a hint, the byte sequence it stands for, and the
 * paste / keep flags.
 */
internal data class Combo(
    val label: String,
    val hint: String,
    val bytes: ByteArray?,
    val paste: Boolean = false,
    val keep: Boolean = false,
)
