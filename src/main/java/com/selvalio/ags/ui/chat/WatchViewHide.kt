package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import com.selvalio.ags.chat.PtyBus
import com.selvalio.ags.data.AGSConversation

/** Lắng nghe lệnh ẩn viewer từ host qua [PtyBus.viewHide]; chạy cho tới khi coroutine bị huỷ. */
suspend fun watchViewHide(
    conversation: AGSConversation,
    showViewer: MutableState<Boolean>,
    viewerHiddenRemotely: MutableState<Boolean>
) {
    // Messages are compared as strings against the conversation id, so hide commands meant for
    // other conversations are ignored.
    PtyBus.viewHide.collect { msg ->
        if (msg == conversation.id.toString()) {
            // The remote flag is set before the viewer is hidden, so anything reacting to
            // showViewer already sees it.
            viewerHiddenRemotely.value = true
            showViewer.value = false
        }
    }
}
