package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget

/** Suspending wrapper that routes a start failure's message to the toast
 *  through {@link applyStartFailure}. */
internal suspend fun showStartFailure(ctx: Context, e: Exception, conversation: AGSConversation,
                                      target: ConvTarget,
                                      toastState: MutableState<String?>) {
    // Unlike the auto-start path, this does not switch to the main dispatcher; the toast is
    // written on the caller's context.
    applyStartFailure(ctx, e, conversation.id, target.cacheKey) { toastState.value = it }
}
