package com.selvalio.ags.ui.chat.editor

/**
 * Entries are looked up by index, so reordering a list changes which shape, dash or font an
 * existing index selects.
 */
object EditorPalette {
    // Bảng màu: 12 màu sắc, rồi 4 màu xám từ trắng đến đen.
    val colors: List<Int> = listOf(
        -1700595, -27392, -13312, -13318311, -16726082, -13586233, -13455898, -16745729,
        -10987818, -5287202, -53931, -6126498, -1, -5592406, -11184811, -16777216,
    )

    // Tên loại hình (chỉ số = kind của shapeCmds) và kiểu nét (chỉ số = dash của shapeStyle).
    val shapeKinds: List<String> = listOf("Chữ nhật", "Oval", "Ngôi sao", "Trái tim")
    val dashKinds: List<String> = listOf("Kín", "Chấm", "Gạch")

    // Font chữ (nhãn, family hệ thống).
    val textFonts: List<Pair<String, String>> = listOf(
        "Mặc định" to "sans-serif",
        "Tròn" to "sans-serif-medium",
        "Có chân" to "serif",
        "Đơn cách" to "monospace",
        "Hẹp" to "sans-serif-condensed",
        "Mảnh" to "sans-serif-light",
        "Thân thiện" to "casual",
        "Viết tay" to "cursive",
        "Máy chữ" to "serif-monospace",
    )
}
