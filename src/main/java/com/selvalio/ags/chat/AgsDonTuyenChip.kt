/*
 * Turns a host signal frame into an immutable badge value. `parse` reads each flag with a false
 * default. `parseRaw` wraps it for raw strings and returns the all-default "off" chip on null,
 * blank or unparsable input.
 */
package com.selvalio.ags.chat

import org.json.JSONObject

/**
 * Chip badge đơn tuyến: host đẩy frame tín hiệu {type:"don-tuyen", ...}. App parse rồi
 * vẽ badge — KHÔNG hard-code trạng thái tính năng: `bat`/`du_dai` từ host quyết định
 * trạng thái mặc định ("off"/"cho"/"on") khi thiếu `trang_thai`.
 */
data class AgsDonTuyenChip(
    val bat: Boolean = false,
    val coChip: Boolean = false,
    val duDai: Boolean = false,
    val macDinh: Boolean = false,
    val trangThai: String = "off",
) {
    companion object {
        fun parse(o: JSONObject?): AgsDonTuyenChip {
            if (o == null) return AgsDonTuyenChip()
            val bat = o.optBoolean("bat", false)
            val duDai = o.optBoolean("du_dai", false)
            // This is the fallback state used when `trang_thai` is missing: `bat` false gives
            // "off", `bat` true with `du_dai` false gives "cho", and both true give "on".
            val macDinh = if (!bat) "off" else if (!duDai) "cho" else "on"
            // `ifEmpty` also applies the fallback when `trang_thai` is present but an empty
            // string.
            return AgsDonTuyenChip(
                bat = bat,
                coChip = o.optBoolean("co_chip", false),
                duDai = duDai,
                macDinh = o.optBoolean("mac_dinh", false),
                trangThai = o.optString("trang_thai", macDinh).ifEmpty { macDinh },
            )
        }

        /** Parse từ chuỗi JSON; null/rỗng/lỗi → chip off an toàn. */
        fun parseRaw(raw: String?): AgsDonTuyenChip {
            if (raw.isNullOrBlank()) return AgsDonTuyenChip()
            return try {
                parse(JSONObject(raw))
            } catch (_: Throwable) {
                AgsDonTuyenChip()
            }
        }
    }
}
