package com.selvalio.ags.ui.xvid

import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Danh sách lý do lỗi media theo id (id → lý do).
 */
object AgsvMediaLoi {
    /**
     * A concurrent map lets ghi and lay run from different threads.
     */
    private val pendingReasons = ConcurrentHashMap<String, String>()   // id -> lý do

    /** Ghi lý do nếu id chưa có — không đè lý do đã có. */
    fun ghi(id: String, lyDo: String) { pendingReasons.putIfAbsent(id, lyDo) }

    /** Lấy bản sao (id → lý do) rồi xoá sạch. */
    fun lay(): Map<String, String> {
        // The entries are moved into a new map so the caller's map is unaffected by later writes.
        val m = HashMap<String, String>()
        for (k in pendingReasons.keys) { pendingReasons.remove(k)?.let { m[k] = it } }
        return m
    }
}
