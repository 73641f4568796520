package com.selvalio.ags.ui.agent

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalio.ags.data.AgentServer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Đăng nhập trong [GateLoginDialog]: bật busy → gọi [gateLoginCall] ở IO → tắt cờ; thành công thì [onOk], lỗi thì báo vào [err]. */
internal suspend fun gateLoginAction(
    ctx: Context, server: AgentServer, pw: MutableState<String>,
    remember: MutableState<Boolean>, busy: MutableState<Boolean>,
    err: MutableState<String?>, onOk: () -> Unit,
) {
    busy.value = true
    err.value = null
    val r = withContext(Dispatchers.IO) { gateLoginCall(ctx, server, pw, remember) }
    // Cleared before the result is inspected, so busy resets on failure too. withContext cannot
    // throw here because gateLoginCall catches everything.
    busy.value = false
    r.onSuccess { onOk() }
    // Gets the exception's message, which may be null.
    r.onFailure { err.value = it.message }
}
