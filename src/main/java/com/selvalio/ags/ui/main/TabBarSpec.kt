package com.selvalio.ags.ui.main

import androidx.compose.ui.graphics.Color

/**
 * Geometry, colors, tab indices and test tags of the bottom tab bar. The bar is
 * hidden whenever the keyboard is open.
 */
object TabBarSpec {
  /**
   * An alpha of 0.94 leaves the bar slightly translucent over the content.
   */
  val BAR_BG = Color.Black.copy(alpha = 0.94f)
  val ACCENT = Color(0xFF0A84FF)
  val IDLE = Color(0xFF8E8E93)
  val HAIRLINE = Color(0xFF38383A)
  /**
   * Sizes are bare ints; the caller applies the dp or sp unit.
   */
  const val BAR_DP = 56
  const val ITEM_W_DP = 64
  const val LABEL_SP = 10
  const val AVATAR_DP = 28

  // Tab indices.
  const val TAB_AGENT = 0
  const val TAB_PERSONAL = 1
  const val TAB_INBOX = 2
  const val TAB_ZALO = 3

  // Test tags of the tabs.
  const val AGENT_TAG = "tab.agent"
  const val PERSONAL_TAG = "tab.canhan"
  const val INBOX_TAG = "tab.inbox"
  const val ZALO_TAG = "tab.zalo"

  /** Hide whenever the keyboard is open. */
  fun visible(keyboardOpen: Boolean): Boolean = !keyboardOpen
}
