package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ViewerCenter
import com.selvalio.ags.net.UIQueueSync
import com.selvalio.ags.ui.diag.AppToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Mở nhóm ảnh gom bằng viewer trên overlay. Mục xem lấy qua UIQueueSync.prepare
 *  (viewer = true) trong withContext(IO) {…}; overlay hiện trên Main. */
internal suspend fun openGomOverlayViewer(
    ten: String, ctx: Context, session: AGSSession, target: ConvTarget,
    path: String, conversation: AGSConversation, goto: String, showViewer: MutableState<Boolean>
) {
    try {
        val item = withContext(Dispatchers.IO) {
            // Like openViewer, but the item comes from UIQueueSync.prepare, with the conversation
            // id as a string and viewer = true, still on IO.
            UIQueueSync.prepare(ctx, session, target, path, conversation.id.toString(), goto = goto)
        }
        ViewerCenter.open(item); showViewer.value = true
    } catch (e: Exception) {
        // A null exception message falls back to "lỗi", so the toast always has text after the
        // name.
        AppToast.show("Không mở được $ten: ${e.message ?: "lỗi"}")
    }
}
