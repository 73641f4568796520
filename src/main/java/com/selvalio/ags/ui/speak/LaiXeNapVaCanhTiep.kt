package com.selvalio.ags.ui.speak

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException

import androidx.compose.runtime.MutableState

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

/** Nạp tin mới nhất của hội thoại đang mở (bỏ qua khi chạy mock). Nếu có tin đã có câu hỏi
 *  nhưng chưa có text trả lời thì chuyển sang canh tiếp. */
internal suspend fun laiXeNapVaCanhTiep(
    mockMode: Boolean,
    speaker: ReplySpeaker,
    context: Context,
    session: AGSSession,
    target: ConvTarget,
    conversationId: Int,
    voiceUpdates: VoiceChatUpdates,
    chuaThayTraLoi: MutableState<Boolean>,
) {
    // A failed fetch is swallowed, so the check below still runs on the history already held.
    if (!mockMode) {
        runCatching {
            val client = HostClient(context.applicationContext, session, target)
            speaker.napMoiNhat(client, conversationId)
        }.onFailure { if (it is CancellationException) throw it }
    }
    // Takes the first entry of this conversation with a question but blank answer text.
    speaker.history().firstOrNull { it.conv == conversationId && it.text.trim().isEmpty() && !it.question.isNullOrBlank() }?.let {
        canhTiep(voiceUpdates, target, conversationId, session, chuaThayTraLoi, context, it)
    }
}
