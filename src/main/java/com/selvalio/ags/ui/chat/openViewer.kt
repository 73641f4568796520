/*
 * Builds a view item for a file on the IO dispatcher, hands it to ViewerCenter, then sets
 * showViewer; any exception ends in a toast naming the file.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ViewerCenter
import com.selvalio.ags.ui.diag.AppToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Chuẩn bị mục xem trên IO rồi mở viewer; lỗi thì báo toast kèm tên tệp. */
internal suspend fun openViewer(
    ten: String, ctx: Context, session: AGSSession, target: ConvTarget,
    path: String, conversation: AGSConversation, goto: String, showViewer: MutableState<Boolean>
) {
    try {
        val item = withContext(Dispatchers.IO) {
            prepareViewItem(ctx, session, target, path, conversation, goto)
        }
        // The item goes to ViewerCenter before showViewer turns true, and this happens only when
        // preparation succeeded.
        ViewerCenter.open(item); showViewer.value = true
    } catch (e: Exception) {
        AppToast.show("Không mở được $ten: ${e.message ?: "lỗi"}")
    }
}
