package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.AgsFreeChip
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import kotlinx.coroutines.CoroutineScope

/** Gọi action AGS-Free theo việc; trả về kết quả chatScreenAgsFreeGoi. */
internal suspend fun agsFreeForViec(
    viec: String,
    debugAgsFree: Boolean,
    conversation: AGSConversation,
    scope: CoroutineScope,
    agsFree: MutableState<AgsFreeChip>,
    ctx: Context,
    session: AGSSession,
    target: ConvTarget,
    agsFreeHint: MutableState<String>,
    agsFreeHintTok: MutableState<Int>
) = chatScreenAgsFreeGoi(
    debugAgsFree, conversation, scope, agsFree, ctx, session, target,
    agsFreeHint, agsFreeHintTok, viec
)
