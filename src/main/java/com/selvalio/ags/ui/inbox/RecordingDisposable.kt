package com.selvalio.ags.ui.inbox

import androidx.compose.runtime.DisposableEffectResult

/** Rời màn hình khi đang ghi thì huỷ, không lưu. */
class RecordingDisposable(private val recorder: InboxRecorder) : DisposableEffectResult {
    /**
     * Only Recording or Paused is cancelled; the recording is discarded, not saved.
     */
    override fun dispose() { if (recorder.isRecording) recorder.cancel() }
}
