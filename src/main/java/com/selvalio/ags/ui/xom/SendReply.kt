/*
 * Forwards a reply send to xomDetailScreenSend, passing the draft and sending states together with
 * the same session, box, id and detail-screen states that the load path uses.
 */
package com.selvalio.ags.ui.xom

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession

internal suspend fun sendReply(
    ctx: Context, session: AGSSession, box: XomBox, id: Long,
    onChanged: (Boolean) -> Unit, draft: MutableState<String>,
    sending: MutableState<Boolean>, autoReactors: Boolean,
    seed: XomPost, detail: MutableState<XomDetail?>, error: MutableState<String?>,
    daBao: MutableState<Boolean>, dsTha: MutableState<Boolean>,
    confirmDong: MutableState<Boolean>,
) {
    // The draft and sending states are handed over as they are; this function neither reads nor
    // resets them.
    xomDetailScreenSend(ctx, session, box, id, onChanged, draft, sending, autoReactors, seed,
        detail, error, daBao, dsTha, confirmDong)
}
