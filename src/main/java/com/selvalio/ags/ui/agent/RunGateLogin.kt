package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.AgentServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the password-gate login on the IO dispatcher, then calls onOk or shows the error. */
private suspend fun runGateLogin(
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    ctx: Context,
    server: AgentServer,
    pw: MutableState<String>,
    remember: MutableState<Boolean>,
    onOk: () -> Unit,
) {
    busy.value = true
    // Clears the previous error so a retry does not keep showing the old message.
    err.value = null

    // Only the login runs on the IO dispatcher. The busy and err writes stay on the caller's
    // context.
    val r = withContext(Dispatchers.IO) { gateLoginAttempt(ctx, server, pw, remember) }
    busy.value = false

    if (r.isSuccess) onOk()
    // A failure without a message leaves err null, so no text is shown.
    if (r.isFailure) err.value = r.exceptionOrNull()?.message
}
