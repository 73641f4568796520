package com.selvalio.ags.ui.chat

import androidx.compose.ui.graphics.Color

/**
 * Packed as 0xAARRGGBB; the leading FF keeps these colors fully opaque.
 */
private val ChipLime = Color(0xFF9BE15DL)
private val SheetCardBg = Color(0xFF1C1C1EL)
private val ChipSwitchOn = Color(0xFF1F6B2AL)
