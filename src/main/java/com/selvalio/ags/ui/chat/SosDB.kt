/*
 * Stores draft snapshots and sent messages by forwarding every read and write unchanged to a
 * SosStore, so the backend is fixed when the instance is built. The companion builds one shared
 * SQLite-backed instance or a fresh in-memory one, plus pure helpers for edit distance, LIKE
 * escaping and time formatting.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ⚓📜 SosDB — sổ nháp và tin đã gửi; mọi đường ghi/đọc đi qua [SosStore].
 */
class SosDB(private val store: SosStore) {
    data class Tin(val id: Long, val dev: String, val conv: String, val chot: Double, val text: String, val nNhap: Int)
    data class Nhap(val luc: Double, val text: String)

    fun nhap(dev: String, conv: String, text: String, nowMs: Double) = store.nhap(dev, conv, text, nowMs)
    fun chot(dev: String, conv: String, text: String, nowMs: Double) = store.chot(dev, conv, text, nowMs)
    fun dongBoDo(dev: String, conv: String, nowMs: Double) = store.dongBoDo(dev, conv, nowMs)
    fun dongTatCa(nowMs: Double) = store.dongTatCa(nowMs)
    fun ds(offset: Int, limit: Int, filter: String = ""): List<Tin> = store.ds(offset, limit, filter)
    fun nhapCua(tinId: Long): List<Nhap> = store.nhapCua(tinId)

    companion object {
        const val TRUNG_GIAY = 10.0
        const val MAX_NHAP_MOI_TIN = 500
        const val MAX_NHAP = 200_000

        @Volatile private var instance: SosDB? = null

        /** Bản dùng chung, lưu SQLite theo applicationContext. */
        fun shared(ctx: Context): SosDB = instance ?: synchronized(this) {
            // The second null check inside the lock stops two racing threads from each building a
            // store, and applicationContext keeps the singleton from holding a shorter-lived
            // context.
            instance ?: SosDB(AndroidSosSQLiteStore(ctx.applicationContext)).also { instance = it }
        }

        /** bản trong-bộ-nhớ. */
        fun inMemory(): SosDB = SosDB(InMemorySosStore())

        /** khoảng cách rút gọn — tiền-tố/hậu-tố chung, không cần DP. */
        fun doiKyTu(a: String, b: String): Int {
            // Counts characters outside the shared prefix and suffix, and the suffix loop stops at
            // xl - p so the two never overlap; for example, abcd vs abxd gives p=2, s=1 and a
            // result of 2.
            val xl = a.length; val yl = b.length
            var p = 0; var s = 0
            while (p < xl && p < yl && a[p] == b[p]) p++
            while (s < xl - p && s < yl - p && a[xl - 1 - s] == b[yl - 1 - s]) s++
            return (xl - p - s) + (yl - p - s)
        }

        /** ngưỡng tạo điểm nhập — thưa cho tin dài. */
        fun nguong(len: Int): Int = if (len > 2000) maxOf(5, len / 20) else 5

        /**
         * Backslashes are escaped first so the escapes added for % and _ are not doubled; for
         * example, 50% becomes %50\%%.
         */
        fun escapeLike(filter: String): String =
            "%" + filter.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"

        fun gio(ms: Double): String {
            return SimpleDateFormat("dd/MM HH:mm:ss", Locale("vi", "VN")).format(Date(ms.toLong()))
        }
    }
}
