package com.selvalio.ags.ui.xvid

/**
 * Thống kê kết quả thêm tệp từ thư viện: số tệp đã thêm, lỗi, huỷ/bỏ và ghi chú.
 */
class AgsvKetGallery {
    var ok: Int = 0; var loi: Int = 0; var bo: Int = 0; var ghiChu: String? = null
    /**
     * A segment appears only when its count is positive or a note is set; e.g. ok=3, loi=1, tong=5
     * gives "Đã thêm 3/5 · lỗi 1 tệp".
     */
    fun chu(tong: Int): String {
        val loiChu = if (loi > 0) " · lỗi $loi tệp" else ""
        val haobot = if (bo > 0) " · huỷ/bỏ $bo" else ""
        val note = ghiChu?.let { " · $it" } ?: ""
        return "Đã thêm $ok/$tong$loiChu$haobot$note"
    }
}
