/*
 * Runs one password-gate login through GateAuth with the current password and remember flag, and
 * turns any thrown error into a failed Result instead of letting it escape.
 */
package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.AgentServer
import com.selvalio.ags.net.GateAuth

/** One password-gate login attempt; returns the Result. */
internal fun gateLoginAttempt(
    ctx: Context,
    server: AgentServer,
    pwState: MutableState<String>,
    rememberState: MutableState<Boolean>,
): Result<Unit> {
    // Catching Throwable lets runGateLogin show the failure's message rather than crash.
    return try {
        GateAuth.login(ctx, server, pwState.value, rememberState.value)
        Result.success(Unit)
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
