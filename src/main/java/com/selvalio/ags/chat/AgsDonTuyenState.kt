/*
 * Keeps the latest don-tuyen chip and conversation key from host frames. `ingest` overwrites both,
 * then bumps `seq`, so a collector of `seq` can read `lastChip` and `lastConv` for the frame just
 * handled.
 */
package com.selvalio.ags.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Trạng thái đơn-tuyến: parse frame tín hiệu {type:"don-tuyen", ..., conv:"<conv_key>"|null}
 * từ host, lưu chip + conv hiện hành, phát [seq] tăng dần mỗi frame đã xử lý.
 */
class AgsDonTuyenState {

    private val _seq = MutableStateFlow(0)
    val seq: StateFlow<Int> = _seq.asStateFlow()

    /** Conv hiện hành ("" nếu thiếu hoặc null). */
    @Volatile
    var lastConv: String = ""
        private set

    @Volatile
    var lastChip: AgsDonTuyenChip = AgsDonTuyenChip()
        private set

    /** Trả true nếu frame là don-tuyen (đã xử lý). Không làm gì với type khác. */
    fun ingest(o: JSONObject): Boolean {
        if (o.optString("type") != "don-tuyen") return false
        // `isNull` covers both an absent key and JSON null, giving "". Any other value is
        // stringified, so the number 5 becomes "5".
        lastConv = if (o.isNull("conv")) "" else o.opt("conv")?.toString() ?: ""
        lastChip = AgsDonTuyenChip.parse(o)
        // Incremented only after both fields are assigned. Every accepted frame yields a new
        // value, even when its content repeats.
        _seq.value = _seq.value + 1
        return true
    }

    companion object {
        /** Parse chip từ chuỗi JSON riêng (không kèm conv bọc). */
        fun parseChip(raw: String?): AgsDonTuyenChip = AgsDonTuyenChip.parseRaw(raw)
    }
}
