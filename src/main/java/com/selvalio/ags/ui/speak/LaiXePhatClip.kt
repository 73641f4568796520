package com.selvalio.ags.ui.speak

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/** Phát tin của hội thoại: ưu tiên clip đã có file; không có thì đọc câu trả lời đầu tiên có text bằng TTS. */
internal suspend fun laiXePhatClip(
    clipStore: VoiceClipStore,
    conversationId: Int,
    speaker: ReplySpeaker,
    phatID: MutableState<String?>,
) {
    // Chờ một chút trước khi phát.
    delay(400)
    // A ready clip wins and returns early; TTS below runs only when none is ready.
    val clip = clipStore.clips(conversationId).firstOrNull { it.fileReady }
    if (clip != null) {
        phatID.value = "clip-${clip.id}"
        speaker.playClip(clip.id)
        return
    }
    speaker.history().firstOrNull { it.text.isNotBlank() && it.conv == conversationId }?.let {
        // Marks playback with the entry id plus "-a", distinct from "clip-" ids.
        phatID.value = "${it.id}-a"
        speaker.speakText(it.text)
    }
}
