package com.selvalio.ags.ui.personal

import android.content.Context

/**
 * Grouped preference reads. Each is one `p(ctx).getX(key, default)` on the same
 * SharedPreferences file.
 */
object AppPrefs {
  /** The raw SharedPreferences file every native preference below lives in. */
  fun p(ctx: Context) =
    ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE)

  /** Send/stream auto-scrolls the thread to the latest message (default ON). */
  fun followBottomOnSend(ctx: Context) =
    p(ctx).getBoolean("ags.native.followBottom", true)

  /** Floating live RAM indicator settings. */
  fun ramShow(ctx: Context) = p(ctx).getBoolean("ags.ram.show", true)
  /**
   * Defaults are icon on, text off and percentage on. These share the "ags.native" file with
   * AIConsent's flag.
   */
  fun ramIcon(ctx: Context) = p(ctx).getBoolean("ags.ram.icon", true)
  fun ramText(ctx: Context) = p(ctx).getBoolean("ags.ram.text", false)
  fun ramPct(ctx: Context) = p(ctx).getBoolean("ags.ram.pct", true)

  /** Phone font size (default 13). */
  fun phoneFont(ctx: Context) =
    p(ctx).getFloat("ags.native.phoneFontSize", 13f)
}
