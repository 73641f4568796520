/*
 * Holds banner layout constants, lime colour channels and a background alpha of 0.86.
 */
package com.selvalio.ags.ui.chat

object BannerSpecs {
    const val HIT_W = 44
    const val HIT_H = 36
    const val ICON_W = 34
    const val ICON_H = 26
    const val LIME_R = 169
    const val LIME_G = 225
    const val LIME_B = 39
    const val MAX_W = 320
    const val ROW_H = 36
    const val BG_ALPHA = 0.86f
}
