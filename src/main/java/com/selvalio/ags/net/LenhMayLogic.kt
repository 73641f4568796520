package com.selvalio.ags.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * Logic thuần (PURE KOTLIN, không Android) của kênh lệnh máy — phân tích JSON & lõi quyết định.
 * File thuần không import android.*, để kiểm định độc lập trên JVM.
 */
object LenhMayLogic {

    data class Muc(val id: Int, val loai: String, val noiDung: String)

    /** Parse `{"lenh":[{"id","loai","noi_dung"},...]}` → danh sách lệnh (mục thiếu id bỏ qua). */
    fun parseLenh(raw: String?): List<Muc> {
        if (raw.isNullOrBlank()) return emptyList()
        /**
         * Bad JSON or a missing "lenh" array gives an empty list instead of throwing.
         */
        val arr = try { JSONObject(raw).optJSONArray("lenh") } catch (_: Throwable) { null } ?: return emptyList()
        val out = ArrayList<Muc>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // An absent or non-numeric "id" reads as -1. Such entries, and any negative ids, are
            // skipped.
            val id = o.optInt("id", -1)
            if (id < 0) continue
            out.add(Muc(id, o.optString("loai", ""), o.optString("noi_dung", "")))
        }
        return out
    }

    /** Lệnh thông báo CHƯA hiển thị (id ∉ daHieu) — KHÔNG tự báo ack (caller báo sau khi route OK). */
    fun pickNotice(list: List<Muc>, daHieu: Set<Int>): Muc? =
        list.firstOrNull { it.loai == "thong_bao" && it.id !in daHieu }

    /** Lệnh ĐÃ hiển thị rồi nhưng ack lần trước có thể đã mất → caller báo ack lại. */
    fun idsToRetryAck(list: List<Muc>, daHieu: Set<Int>): List<Int> =
        list.filter { it.id in daHieu }.map { it.id }

    /**
     * Quyết định force-refresh-token khi poll/ack. Chỉ 401 + [body] chứa "token_revoked" mới ép lấy
     * phiên mới; mọi mã/nội dung khác mặc định KHÔNG ép.
     */
    fun shouldForceRefresh(httpCode: Int, body: String?): Boolean =
        httpCode == 401 && body != null && body.contains("token_revoked")
}
