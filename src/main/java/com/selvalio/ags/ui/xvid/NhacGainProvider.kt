/*
 * Computes the music gain per sample from the sample's time in seconds, the length len, and nhac's
 * vol, dan and tat.
 */
package com.selvalio.ags.ui.xvid

import androidx.media3.common.C
import androidx.media3.common.audio.GainProcessor

/** GainProcessor cho nhạc, tính theo thời gian của sample. */
class NhacGainProvider(
    private val len: Double,
    private val nhac: AgsvDung.Nhac,
) : GainProcessor.GainProvider {
    override fun getGainFactorAtSamplePosition(samplePosition: Long, sampleRate: Int): Float {
        // For example, sample 88200 at 44100 Hz gives t = 2.0 seconds.
        val t = samplePosition.toDouble() / sampleRate
        return AgsvChuyenFx.gain(t, len, nhac.vol, nhac.dan, nhac.tat).toFloat()
    }
    override fun isUnityUntil(samplePosition: Long, sampleRate: Int): Long = C.TIME_UNSET
}
