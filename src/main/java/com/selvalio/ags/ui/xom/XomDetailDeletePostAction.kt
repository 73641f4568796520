/*
 * Deletes the whole post, then reports the change and navigates away.
 */
package com.selvalio.ags.ui.xom

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession

suspend fun xomDetailDeletePostAction(
    context: Context,
    session: AGSSession,
    box: XomBox,
    id: Long,
    onChanged: (Boolean) -> Unit,
    onBack: () -> Unit,
    error: MutableState<String?>,
) {
    try {
        XomApi.deletePost(context, session, box, id)
        // This runs before onBack, and only once deletePost returns without throwing.
        onChanged(true)
        onBack()
    } catch (e: Exception) {
        // On failure neither callback runs, so the caller stays on the post.
        error.value = e.message
    }
}
