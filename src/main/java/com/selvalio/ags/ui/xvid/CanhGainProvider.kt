/*
 * Applies the fixed gain amCanh to every sample, ignoring position and sample rate, and reports no
 * unity-gain range.
 */
package com.selvalio.ags.ui.xvid

import androidx.media3.common.C
import androidx.media3.common.audio.GainProcessor

class CanhGainProvider(private val amCanh: Float) : GainProcessor.GainProvider {
    override fun getGainFactorAtSamplePosition(samplePosition: Long, sampleRate: Int): Float = amCanh
    override fun isUnityUntil(samplePosition: Long, sampleRate: Int): Long = C.TIME_UNSET
}
