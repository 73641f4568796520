package com.selvalio.ags.ui.xvid

/** Trạng thái tải danh sách. */
sealed class XvidDsTrang {
    object Dang : XvidDsTrang()
    object Xong : XvidDsTrang()
    data class Loi(val s: String) : XvidDsTrang()
    object ChuaMo : XvidDsTrang()

    companion object {
        /** Thông báo mất kết nối — dùng message của lỗi, không có thì tên lớp lỗi. */
        fun matKetNoi(e: Throwable): String = "Mất kết nối: ${e.message ?: e.javaClass.simpleName}"

        /**
         * Only 200 gives Xong. 403 means the feature is not open (ChuaMo) rather than an error.
         * Any other code, e.g. 500, becomes Loi with the code.
         */
        fun tuMa(code: Int): XvidDsTrang = when (code) {
            200 -> Xong
            401 -> Loi("Chưa đăng nhập AGS — đăng nhập lại rồi thử.")
            403 -> ChuaMo
            else -> Loi("Cloud trả lỗi $code — thử lại sau.")
        }

        /**
         * Thông báo kết quả tạo theo mã trả về — null = thành công.
         */
        fun taoKQ(code: Int): String? = when (code) {
            // Unlike tuMa, 403 here falls to the generic error message.
            200 -> null
            401 -> "Chưa đăng nhập AGS — đăng nhập lại rồi thử."
            else -> "Cloud trả lỗi $code — chưa tạo được."
        }

        const val CHUA_DANG_NHAP = "Chưa đăng nhập AGS — đăng nhập ở tab Cá nhân rồi quay lại."
        const val CHUA_MO_GIOI_THIEU =
            "Dựng và sửa video ngay trên điện thoại bằng lời nói với agent: phụ đề, hiệu ứng, chuyển cảnh, chữ động, xuất MP4 lưu vào Thư viện ảnh."
        const val URL_HONG =
            "Địa chỉ cloud không hợp lệ."
    }
}
