/*
 * Gives a scene the constant speed toc; TIME_UNSET means no later speed change occurs.
 */
package com.selvalio.ags.ui.xvid

import androidx.media3.common.C
import androidx.media3.common.audio.SpeedProvider

class CanhSpeedProvider(private val canh: AgsvDung.Canh) : SpeedProvider {
    override fun getSpeed(timeUs: Long): Float = canh.toc.toFloat()
    override fun getNextSpeedChangeTimeUs(timeUs: Long): Long = C.TIME_UNSET
}
