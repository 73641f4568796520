package com.selvalio.ags.ui.xvid

/** Chuỗi nội chữ phía trợ lý. */
object AgsvXvidNoiChu {
    const val NANG_CAP = "Cần cập nhật AGS để sửa dự án này."

    /** 422/400 kèm lý do về lệnh lạ → chữ dễ hiểu; còn lại giữ nguyên. */
    fun tuChoi(status: Int, ly: String): String {
        // Matching is case-sensitive substring search, so "Timeline" in the reason would not
        // match.
        val viet =
            (status == 422 || status == 400) &&
                ("timeline" in ly || "lạ" in ly || "không có lệnh" in ly || "verb" in ly)
        return if (viet) "Cần cập nhật máy chủ AGS để dùng «nối dự án». ($ly)" else ly
    }
}
