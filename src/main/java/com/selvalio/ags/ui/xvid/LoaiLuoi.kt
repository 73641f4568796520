package com.selvalio.ags.ui.xvid

/** Loại lưới kẹo đang soạn. `tieuDe` = tên hiển thị của loại. */
enum class LoaiLuoi(val tieuDe: String) {
    /**
     * Renaming a constant changes its name() string; tieuDe is only display text.
     */
    loc("Lọc màu"), fx("Hiệu ứng hình"), chuyen("Chuyển cảnh"), kieu("Kiểu chữ"), anim("Hiệu ứng chữ")
}
