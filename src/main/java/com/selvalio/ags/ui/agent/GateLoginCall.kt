package com.selvalio.ags.ui.agent

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalio.ags.data.AgentServer
import com.selvalio.ags.net.GateAuth

/** Một lần đăng nhập gate máy (chạy ở IO bởi [gateLoginAction]) với mật khẩu và cờ ghi nhớ từ [GateLoginDialog]. */
internal fun gateLoginCall(
    ctx: Context, server: AgentServer, pw: MutableState<String>,
    remember: MutableState<Boolean>,
): Result<Unit> = runCatching {
    // The state values are read when this runs, and any exception from login becomes a failed
    // Result instead of propagating.
    GateAuth.login(ctx, server, pw.value, remember.value)
}
