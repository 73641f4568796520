package com.selvalio.ags.ui.xvid

import org.json.JSONObject

/// Gắn Agent: lời giới thiệu gửi vào agent, bọc lỗi, ngữ cảnh hiện tại.
object AgsvAgentGan {

    /** Lời giới thiệu cho agent (kèm «-h» và cách gọi lệnh sửa). */
    fun gioiThieu(ten: String, pid: String): String =
        "Bạn là agent đang sửa video xvid «$ten» (mã dự án ${pid}). Chạy " +
        "`ags xvid -h` để biết cách làm; sửa bằng `ags xvid -project:${pid} …`. " +
        "Yêu cầu sửa từ iPhone sẽ gửi vào cuộc chat này."

    /**
     * Bọc lỗi của app thành 1 dòng cho agent xử lý. element rỗng → "cả video",
     * ngược lại → "phần tử <element>".
     */
    fun bocLoi(pid: String, ngCanh: String, text: String, element: String = ""): String {
        val pt = if (element.isEmpty()) "cả video" else "phần tử $element"
        return "[xvid $pid, $pt] $ngCanh $text — sửa bằng `ags xvid -project:$pid …`"
    }

    /** Ngữ cảnh hiện tại: cảnh, phần tử đang chọn, giây đang xem. */
    fun ngCanhChu(duAn: JSONObject, canh: Int, sel: String?, giay: Double): String {
        val cs = AgsvItem.dsClip(duAn)
        // Floor the upper bound at 0 so an empty clip list doesn't make coerceIn throw (max below
        // min). The text then reads scene 1/0.
        val c = canh.coerceIn(0, (cs.size - 1).coerceAtLeast(0))
        var pt: String
        if (sel == null) {
            pt = "không (nền cảnh)"
        } else {
            // A selected id not found in the project reads the same as having no selection.
            val item = AgsvItem.tatCa(duAn).firstOrNull {
                AgsvItem.s(it, "id") == sel
            }
            pt = if (item != null) {
                // Use the raw id when there is no display name.
                val ten = AgsvLenhAp.tenDay(duAn)[sel] ?: sel
                val loai = AgsvItem.s(item, "loai").ifEmpty { "phần tử" }
                "$ten ($sel, $loai)"
            } else "không (nền cảnh)"
        }
        // Round to one decimal, e.g. 12.36 s → 123.6 → 124 → 12.4.
        val g = AgsvUIDich.so(kotlin.math.round(giay * 10) / 10.0)
        return "Đang ở cảnh ${c + 1}/${cs.size} (${AgsvLenhAp.tenCanh(duAn, c)}), phần tử đang chọn: $pt, giây đang xem: $g."
    }
}
