package com.selvalio.ags.ui.xvid

import androidx.media3.common.C
import androidx.media3.common.audio.GainProcessor

/** Âm lượng cố định theo am của đoạn media. */
class MediaGainProvider(private val media: AgsvMedia) : GainProcessor.GainProvider {
    override fun getGainFactorAtSamplePosition(samplePosition: Long, sampleRate: Int): Float =
        media.am.toFloat()
    /**
     * C.TIME_UNSET says gain is never unity, so am is applied even at 1.
     */
    override fun isUnityUntil(samplePosition: Long, sampleRate: Int): Long = C.TIME_UNSET
}
