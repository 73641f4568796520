package com.selvalio.ags.ui.xvid

import androidx.media3.common.C
import androidx.media3.common.audio.SpeedProvider

/** Tốc độ cố định theo toc của đoạn media. */
class MediaSpeedProvider(private val media: AgsvMedia) : SpeedProvider {
    override fun getSpeed(timeUs: Long): Float = media.toc.toFloat()
    /**
     * C.TIME_UNSET means no later change, so toc covers the whole clip.
     */
    override fun getNextSpeedChangeTimeUs(timeUs: Long): Long = C.TIME_UNSET
}
