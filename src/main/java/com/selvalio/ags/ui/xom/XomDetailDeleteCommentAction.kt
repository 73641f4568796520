/*
 * Deletes one comment, reloads the post into the shared detail state, and only then reports the
 * change through onChanged.
 */
package com.selvalio.ags.ui.xom

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession

suspend fun xomDetailDeleteCommentAction(
    context: Context,
    session: AGSSession,
    box: XomBox,
    c: XomComment,
    onChanged: (Boolean) -> Unit,
    id: Long,
    autoReactors: Boolean,
    seed: XomPost?,
    detail: MutableState<XomDetail?>,
    error: MutableState<String?>,
    daBao: MutableState<Boolean>,
    dsTha: MutableState<Boolean>,
    confirmDong: MutableState<Boolean>,
) {
    try {
        // Only the comment's own id is sent here; the post id is used afterwards for the reload.
        XomApi.deleteComment(context, session, box, c.id)
        // Reload the post so the removed comment disappears
        XomDetailScreenLoad(
            context, session, box, id, onChanged, autoReactors, seed,
            detail, error, daBao, dsTha, confirmDong
        )
        // This runs only if both the delete and the reload succeed, and it passes false, whereas
        // post deletion passes true.
        onChanged(false)
    } catch (e: Exception) {
        // A failure in either call ends up here, so a deleted comment whose reload fails still
        // skips onChanged.
        error.value = e.message
    }
}
