/*
 * Overlay settings with an alpha scale of zero, which makes the overlay fully transparent.
 */
package com.selvalio.ags.ui.xvid

import androidx.media3.common.OverlaySettings

/**
 * Chồng tắt (alpha = 0).
 */
internal class ZeroAlphaOverlaySettings : OverlaySettings {
    override fun getAlphaScale(): Float = 0f
}
