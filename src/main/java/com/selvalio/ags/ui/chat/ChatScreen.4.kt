package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.ui.speak.VoiceChatUpdates

/** Nút mic — bỏ focus, đóng bàn phím rồi mở màn lái xe. */
private fun doMic(
    focusMgr: FocusManager,
    sideKb: SoftwareKeyboardController?,
    composerFocusedState: MutableState<Boolean>,
    showLaiXeState: MutableState<Boolean>,
) {
    setComposerFocused(composerFocusedState, false)
    focusMgr.clearFocus()
    sideKb?.hide()
    // Focus is cleared and the keyboard hidden before the driving screen opens.
    setShowLaiXe(showLaiXeState, true)
}


/** Theo dõi prompt được host nhận để chờ cập nhật giọng nói; gỡ khi rời. */
private fun voiceWaitEffect(
    stream: ConvStream,
    voiceWait: VoiceChatUpdates,
    ctx: Context,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // The callback replaces any earlier one. onDispose installs a no-op lambda rather than
    // clearing it.
    stream.setOnPromptAccepted { pid -> onPromptAccepted(voiceWait, ctx, pid) }
    return scope.onDispose {
        stream.setOnPromptAccepted {}
        voiceWait.dung()
    }
}

/**
 * pid is passed twice. The speak-progress flag is read through a lambda, so each read sees the
 * current preference, with false as the default.
 */
private fun onPromptAccepted(
    voiceWait: VoiceChatUpdates,
    ctx: Context,
    pid: Int,
) = voiceWait.choCapNhat(
    pid,
    pid,
    "",
    { ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE).getBoolean("ags.native.speakProgress", false) },
)

/** Đóng màn lái xe + dừng chờ cập nhật. */
private fun stopVoiceWait(voiceWait: VoiceChatUpdates, showLaiXeState: MutableState<Boolean>) {
    setShowLaiXe(showLaiXeState, false)
    voiceWait.dung()
}
