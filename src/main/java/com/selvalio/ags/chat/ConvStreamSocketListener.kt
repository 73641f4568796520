/*
 * Handles the OkHttp WebSocket callbacks for one connection of a ConvStream, tagged with the
 * generation it was created under. Every callback except onClosing first compares that tag with
 * stream.generation and returns on mismatch, so a superseded socket changes nothing. On open it
 * resets retry, sends a hello listing capabilities, and notifies the LiveMachine; text frames go
 * to stream.handle; closes and failures choose between reconnecting and marking the stream Failed.
 */
package com.selvalio.ags.chat

import com.selvalio.ags.chat.gominal.ManChatLogic
import com.selvalio.ags.debug.DebugHub
import com.selvalio.ags.util.AgsLog
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class ConvStreamSocketListener(
    private val gen: Int,
    private val stream: ConvStream,
    private val lm: LiveMachine,
) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        if (gen != stream.generation.get()) {
            return
        }
        stream.retry = 0
        // caps gominal chỉ bật khi _gomHostCu tắt.
        val withGominal = !stream._gomHostCu.value
        val caps = JSONArray()
        // The hello is sent as {"type":"hello","caps":[...]}, with the caps that ManChatLogic.caps
        // returns for withGominal.
        for (cap in ManChatLogic.caps(withGominal)) caps.put(cap)
        val hello = JSONObject()
            .put("type", "hello")
            .put("caps", caps)
            .toString()
        webSocket.send(hello)
        AgsLog.d("WS open hello caps gominal=$withGominal")
        lm.opened()
        // The ready wait is armed only when no snapshot timeout is pending, so a reopen does not
        // start a second one.
        if (stream.snapshotTimeout == null) {
            stream.armReadyWait()
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        if (gen != stream.generation.get()) {
            return
        }
        // Khung quá 1 MiB: bỏ và nối lại.
        if (text.length > 1_048_576) {
            AgsLog.d("WS drop oversized bytes=${text.length}")
            stream.scheduleReconnect()
            return
        }
        stream.handle(text, gen)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // This answers the peer's close with normal code 1000; onClosed then does the handling.
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (gen != stream.generation.get()) {
            return
        }
        DebugHub.setWsLastError("closed $code $reason")
        // Code 1008 ends the stream as not running and does not reconnect, with a default reason
        // when the server's reason is blank.
        if (code == 1008) {
            stream._notRunningWhy.value = reason.ifBlank { "Phiên chưa chạy" }
            stream._state.value = ConvStream.State.Failed
            stream._statusText.value = "Phiên không chạy"
            DebugHub.setWsState("Failed")
            return
        }
        when (lm.closed(code)) {
            LiveMachine.Close.RECONNECT -> stream.scheduleReconnect()
            LiveMachine.Close.IGNORE -> Unit
            LiveMachine.Close.NOT_RUNNING -> Unit
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (gen != stream.generation.get()) {
            return
        }
        DebugHub.setWsLastError(t.message ?: "WebSocket lỗi")
        AgsLog.e("WS fail", t)
        val code = response?.code
        if (stream.wanted && stream._notRunningWhy.value == null) {
            stream.scheduleReconnect(code)
            // The stream shows Failed once retry is 3 or more, even though a reconnect was just
            // scheduled.
            if (stream.retry >= 3 && stream._state.value != ConvStream.State.HostChuaDangNhap) {
                stream._state.value = ConvStream.State.Failed
                stream._statusText.value = t.message ?: "Chưa nối được"
                DebugHub.setWsState("Failed")
            }
        } else if (stream._state.value != ConvStream.State.HostChuaDangNhap) {
            stream._state.value = ConvStream.State.Failed
            stream._statusText.value = t.message ?: "WebSocket lỗi"
            DebugHub.setWsState("Failed")
        }
    }
}
