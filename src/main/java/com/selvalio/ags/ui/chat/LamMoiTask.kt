/*
 * Forwards the context and session to ConfirmPromptSource.lamMoi and suspends until it returns.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession

internal class LamMoiTask(
    private val ctx: Context,
    private val session: AGSSession
) {
    suspend fun run() {
        ConfirmPromptSource.lamMoi(ctx, session)
    }
}
