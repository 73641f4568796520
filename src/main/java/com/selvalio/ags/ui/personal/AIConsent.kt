package com.selvalio.ags.ui.personal

import android.content.Context

/** AI-provider data-sharing consent: a single global `SharedPreferences` flag. */
object AIConsent {
  const val PRIVACY_URL = "https://privacy.example/privacy-policy/"

  private fun prefs(ctx: Context) =
    ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE)

  /**
   * A missing key reads as false, so consent must be given explicitly.
   */
  fun consented(ctx: Context): Boolean = prefs(ctx).getBoolean("ags.aiShare.consent", false)
  /**
   * apply persists asynchronously, but later reads in this process see the new value at once.
   */
  fun set(ctx: Context, v: Boolean) =
    prefs(ctx).edit().putBoolean("ags.aiShare.consent", v).apply()
}
