package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Refreshes the host collab mode once a gearChanged bump has fired.
 * Only a successful probe writes the state; a failed one leaves it as it is.
 */
internal suspend fun collabStatusEffect(
    mockMode: Boolean, gearChanged: State<Int>, ctx: Context, session: AGSSession,
    target: ConvTarget, conversation: AGSConversation, collabOn: MutableState<Boolean>
) {
    // Mock mode never probes the remote host, so collabOn keeps whatever value it already has.
    if (mockMode) return
    // A value of zero or less means no gear change has fired yet, so nothing is fetched.
    if (gearChanged.value <= 0) return
    val h = runCatching { withContext(Dispatchers.IO) { remoteInjectFor(ctx, session, target, conversation) } }
    // A null enabled counts as off. Failures never reach here, so the previous value stays.
    h.onSuccess { collabOn.value = it?.enabled == true }
}
