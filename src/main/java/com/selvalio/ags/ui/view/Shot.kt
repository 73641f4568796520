/*
 * Immutable value pairing an Int with a Base64 string and optional size.
 */
package com.selvalio.ags.ui.view

/**
 * Width and height may be null; data-class equality compares all four fields.
 */
data class Shot(
    val man: Int,
    val anhBase64: String,
    val width: Int?,
    val height: Int?,
)
