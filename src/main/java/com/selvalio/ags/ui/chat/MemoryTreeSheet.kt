package com.selvalio.ags.ui.chat

import androidx.compose.ui.graphics.Color

/**
 * Same opaque color as Gray2; changing one leaves the other unchanged.
 */
internal val Sec = Color(0xFF8E8E93)
private val Gray2 = Color(0xFF8E8E93)
private val Yellow = Color(0xFFFFD60A)
internal val Ter = Color(0xFF636366)
