/*
 * Bundles a string key with a vector icon and its tint color.
 */
package com.selvalio.ags.ui.wellness

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Equality and hashing compare all three fields together.
 */
private data class Face(
    val key: String,
    val icon: ImageVector,
    val tint: Color,
)
