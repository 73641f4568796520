package com.selvalio.ags.ui.speak

import androidx.compose.runtime.DisposableEffectResult

/** Dọn khi rời màn Nghe lái xe: gỡ callback, hủy ghi âm, dừng cập nhật và dừng phát. */
internal class LaiXeDisposeEffect(
    private val speaker: ReplySpeaker,
    private val recorder: VoiceRecorder,
    private val voiceUpdates: VoiceChatUpdates,
) : DisposableEffectResult {
    override fun dispose() {
        // Cleared before stop(), so a toast raised while stopping is not delivered to the closed
        // screen.
        speaker.onToast = null
        speaker.debugForceEdgeFail = false
        speaker.giuHangDoi = false
        if (recorder.isRecording) recorder.huy()
        voiceUpdates.dung()
        speaker.stop()
        speaker.cheDoLaiXe = false
    }
}
