package com.selvalio.ags.agsmem

import android.content.Context
import org.json.JSONObject

/** Nhớ theo từng slot ("device#conv") id kq đã xem. Cả map được lưu thành 1 JSON object (`org.json`)
 *  trong SharedPreferences. Constructor nhận read/write lambda.
 */
class AgsmemKQSeen(
    private val read: () -> Map<String, String>,
    private val write: (Map<String, String>) -> Unit,
) {
    /**
     * Null when this slot has never been marked.
     */
    fun seen(slot: String): String? = read()[slot]

    /** Ghi & GIỚI HẠN kích thước (bỏ các key nhỏ nhất, trừ slot vừa ghi) để SharedPreferences không phình. */
    fun mark(slot: String, id: String) {
        val d = read().toMutableMap()
        d[slot] = id
        if (d.size > maxEntries) {
            // Keys sort as strings, so the smallest keys are dropped first. The filter runs after
            // take, so if the written slot is among them it is kept and the map stays one over
            // maxEntries. For example, with 201 entries the single smallest key is dropped.
            d.keys.sorted().take(d.size - maxEntries).filter { it != slot }.forEach { d.remove(it) }
        }
        write(d)
    }

    companion object {
        const val KEY = "ags.agsmem.kq.seen"
        const val maxEntries = 200

        /**
         * The slot key is made by joining with '#', for example "dev1#42".
         */
        fun slot(device: String, conv: String) = "$device#$conv"

        /** Cài đặt chuẩn, dùng SharedPreferences("ags.native"). */
        fun standard(ctx: Context): AgsmemKQSeen {
            val prefs = ctx.applicationContext.getSharedPreferences("ags.native", android.content.Context.MODE_PRIVATE)
            val read: () -> Map<String, String> = {
                val raw = prefs.getString(KEY, null)
                val j = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
                if (j == null) emptyMap()
                else j.keys().asSequence().associateWith { j.optString(it) }
            }
            val write: (Map<String, String>) -> Unit = { m ->
                prefs.edit().putString(KEY, JSONObject(m).toString()).apply()
            }
            return AgsmemKQSeen(read, write)
        }
    }
}
