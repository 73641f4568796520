package com.selvalio.ags.ui.speak

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

// Kéo thanh tiến độ của bong bóng; chỉ tua khi chính bong bóng này đang phát.
internal class BongSeekAction(
    private val speaker: ReplySpeaker,
    private val bong: LaiXeLogic.Bong,
    private val phatID: MutableState<String?>,
    private val playProgress: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(t: Float) {
        if (phatID.value == bong.id) {
            playProgress.floatValue = t
            // Without its own duration, falls back to the speaker's clip duration; e.g. t 0.5 ×
            // 120 seeks to 60.
            val dur = bong.duration.takeIf { it > 0.0 } ?: speaker.clipDuration
            // No seek when neither duration is positive.
            if (dur > 0.0) speaker.seekClip(t * dur)
        }
    }
}
