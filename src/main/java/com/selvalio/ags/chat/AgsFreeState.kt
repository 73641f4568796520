package com.selvalio.ags.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Trạng thái mới nhất đọc từ dòng `ags-free`: `conv`, `bat` và dải chip đã parse.
 * [seq] tăng mỗi lần nhận một dòng `ags-free`.
 */
class AgsFreeState {
    @Volatile var lastBat: Boolean = false
        private set
    private val _seq = MutableStateFlow(0)
    val seq: StateFlow<Int> = _seq.asStateFlow()
    @Volatile var lastConv: String = ""
        private set

    /** Dải chip mới nhất (model + lý do), đã parse. */
    @Volatile var lastChip: AgsFreeChip = AgsFreeChip()
        private set

    /**
     * Cập nhật khi [o] là dòng `ags-free`. Trả true nếu đã xử lý.
     */
    fun ingest(o: JSONObject): Boolean {
        // Other line types leave every field and seq unchanged.
        if (o.optString("type") != "ags-free") return false
        val conv = o.opt("conv")
        // A missing or JSON-null conv becomes ""; other values are stringified, e.g. 42 becomes
        // "42".
        lastConv = if (conv == null || conv == JSONObject.NULL) "" else conv.toString()
        val chip = AgsFreeChip.parse(o)
        // Fields are written before seq increments, so a reader reacting to seq sees this line's
        // values.
        lastChip = chip
        lastBat = chip.bat
        _seq.value = _seq.value + 1
        return true
    }

    companion object {
        /** Trả `bat` của dải chip parse từ [raw]. */
        fun parseResponse(raw: String?): Boolean = AgsFreeChip.parseRaw(raw).bat

        /** Parse đầy đủ dải chip (model + lý do) từ body dòng `ags-free`. */
        fun parseChip(raw: String?): AgsFreeChip = AgsFreeChip.parseRaw(raw)
    }
}
