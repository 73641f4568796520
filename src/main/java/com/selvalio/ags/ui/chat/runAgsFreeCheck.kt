/*
 * Toggles the AGS-Free chip: it reads whether the chip is on and passes the opposite action to
 * agsFreeForViec, with all other arguments unchanged.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.AgsFreeChip
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import kotlinx.coroutines.CoroutineScope

/** Chip AGS-Free: đang bật thì gửi "tat", ngược lại gửi "bat". */
internal suspend fun runAgsFreeCheck(
    debugAgsFree: Boolean,
    conversation: AGSConversation,
    scope: CoroutineScope,
    agsFree: MutableState<AgsFreeChip>,
    ctx: Context,
    session: AGSSession,
    target: ConvTarget,
    agsFreeHint: MutableState<String>,
    agsFreeHintTok: MutableState<Int>
) {
    // Example: with agsFree.value.bat true the action sent is "tat"; with false it is "bat".
    agsFreeForViec(
        if (agsFree.value.bat) "tat" else "bat",
        debugAgsFree, conversation, scope, agsFree, ctx, session, target,
        agsFreeHint, agsFreeHintTok
    )
}
