package com.selvalio.ags.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Theo dõi sự kiện `type:"turn.sync"`: mỗi lần nhận thì tăng [seq] và ghi
 * [lastConv] = `conv_id` của lần đó.
 */
class TurnStopState {
    private val _seq = MutableStateFlow(0)
    val seq: StateFlow<Int> = _seq.asStateFlow()

    /** `conv_id` của lần sync gần nhất; `""` nếu chưa có hoặc thiếu. */
    @Volatile var lastConv: String = ""
        private set

    /** Ghi `conv_id` rồi tăng [seq]. */
    fun onTurnSync(convId: String) {
        // lastConv is written before seq changes, so a collector woken by seq reads the new conv
        // id.
        lastConv = convId
        // The counter always increments, so repeated syncs for the same conversation still emit a
        // new value.
        _seq.value = _seq.value + 1
    }

    /** `type:"turn.sync"` → áp [onTurnSync] và trả `true`; type khác → `false`.
     *  Thiếu `conv_id` → "". */
    fun ingest(o: JSONObject): Boolean {
        if (o.optString("type") != "turn.sync") return false
        // A non-string conv_id is kept as its toString text.
        onTurnSync(o.opt("conv_id")?.toString() ?: "")
        return true
    }
}
