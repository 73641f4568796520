package com.selvalio.ags.ui.chat

import com.selvalio.ags.util.intOrNull
import org.json.JSONObject

/** Bộ đếm bộ nhớ: số hiện tại, ngưỡng, trạng thái đang chạy và cờ bật (có thể không có). */
data class MemCounter(val count: Int, val threshold: Int, val dangChay: Boolean, val bat: Boolean?) {
    companion object {
        // Trả null thay vì nổ khi JSON hỏng hoặc thiếu `count`/`threshold`.
        fun parse(text: String): MemCounter? {
            val o = runCatching { JSONObject(text) }.getOrNull() ?: return null
            return MemCounter(
                count = o.intOrNull("count") ?: return null,
                threshold = o.intOrNull("threshold") ?: return null,
                dangChay = o.optBoolean("dang_chay", false),
                bat = if (o.has("bat") && !o.isNull("bat")) o.optBoolean("bat") else null,
            )
        }
    }
}
