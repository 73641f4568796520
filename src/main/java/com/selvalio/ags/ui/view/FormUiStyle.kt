/*
 * Holds a form's colors, fonts, text sizes, corner radius and spacing value as one immutable
 * bundle, visible only inside this file.
 */
package com.selvalio.ags.ui.view

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * As a data class, styles with equal fields compare equal, and copy() can derive a variant that
 * changes only some fields.
 */
private data class FormUiStyle(
    val dark: Boolean,
    val bg: Color,
    val fg: Color,
    val sec: Color,
    val accent: Color,
    val fgOnAccent: Color,
    val fill: Color,
    val cardBg: Color,
    val border: Color,
    val divider: Color,
    val barBg: Color,
    val error: Color,
    val space: Double,
    val titleFont: FontFamily,
    val qFont: FontFamily,
    val titleSize: TextUnit,
    val qSize: TextUnit,
    val bodySize: TextUnit,
    val radius: Dp,
)
