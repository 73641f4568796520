package com.selvalio.ags.net

import org.json.JSONObject

/**
 * Logic thuần của lệnh cập nhật do admin đặt trên máy (`api/lenh-may`): `{"id": 7, "giay": 30}` là lệnh đang đếm
 * ngược, `{"id": 7, "dang_chay": true}` là máy đang cập nhật theo lệnh, không có id là không có lệnh.
 */
object LenhCapNhatLogic {
    sealed class TrangThai {
        object KhongCo : TrangThai()
        data class DangChay(val id: Int) : TrangThai()
        data class Dem(val id: Int, val giay: Int) : TrangThai()
    }

    /** Đọc câu trả lời của máy; không phải JSON thì null. */
    fun doc(raw: String): TrangThai? {
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val id = o.optInt("id", 0)
        return when {
            id <= 0 -> TrangThai.KhongCo
            o.optBoolean("dang_chay", false) -> TrangThai.DangChay(id)
            else -> TrangThai.Dem(id, o.optInt("giay", 0).coerceAtLeast(0))
        }
    }

    /** Số giây (làm tròn lên) từ [nayMs] tới hạn [hanMs], không âm. */
    fun conLai(hanMs: Long, nayMs: Long): Int = ((hanMs - nayMs + 999) / 1000).coerceAtLeast(0).toInt()

    /** Dòng đếm ngược, như "Admin yêu cầu cập nhật AGS sau 1:05". */
    fun chu(giay: Int): String =
        if (giay > 0) "Admin yêu cầu cập nhật AGS sau ${giay / 60}:${"%02d".format(giay % 60)}"
        else "Admin yêu cầu cập nhật AGS ngay"
}
