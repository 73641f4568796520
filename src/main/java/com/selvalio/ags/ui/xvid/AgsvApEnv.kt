package com.selvalio.ags.ui.xvid

/// Môi trường cho lệnh áp: các callback do bên gọi truyền vào, mỗi cái có giá trị mặc định.
class AgsvApEnv(
    /// Danh mục theo tên (mặc định null).
    val cat: (String) -> List<String>? = { null },
    /// Có animate được không (mặc định true).
    val animOK: (String) -> Boolean = { true },
    /// Danh sách hiệu ứng (mặc định null).
    val fx: () -> List<String>? = { null },
    /// Nguồn → (đường, ảnh?, lỗi).
    val nguon: (String, Boolean) -> Triple<String, Boolean, String> = { _, _ ->
        Triple("", false, "không có nguồn") },
    /// Âm thanh theo nguồn → chuỗi kết quả.
    val amThanh: (String) -> String = { "không có nguồn" },
    /// Sticker hợp lệ?
    val sticker: (String) -> Boolean = { true },
    /// Đo độ rộng chữ; mặc định ước lượng nửa cỡ cho mỗi ký tự.
    val measure: (String, String, Double, Double) -> Double = { t, _, s, _ -> t.codePointCount(0, t.length) * s * 0.5 },
    /// Tên các loại chuyển cảnh.
    val chuyenBay: List<String> =
        listOf("chay", "chop", "mo", "quet", "truot", "xoay", "zoom"),
    /// Nguồn cho timeline → NguonTL.
    val nguonTimeline: (String) -> NguonTL = { NguonTL("", false, null, "không có nguồn") },
    /// Phông Google theo tên (mặc định null).
    val googleFont: (String) -> String? = { null }
) {
    /** Nguồn timeline: đường, ảnh?, giờ (có thể null), lỗi (có thể null). */
    data class NguonTL(val duong: String, val anh: Boolean, val gio: Double?, val err: String?)
}
