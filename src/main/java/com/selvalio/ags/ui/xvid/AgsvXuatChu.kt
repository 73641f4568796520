/*
 * Holds the Vietnamese export status messages: two are built from arguments and three are fixed.
 */
package com.selvalio.ags.ui.xvid

/** Các dòng chữ nền xuất. */
object AgsvXuatChu {
    fun hetHan(con: Int, tong: Int) = "Còn $con/$tong nguồn chưa về — kiểm tra máy nguồn / Wi\u2011Fi"
    const val GIAN_DOAN = "Lần xuất trước bị gián đoạn — bấm Xuất lại."

    fun loiXuat(s: String): String = "Không xuất được: $s"
    const val DA_HUY = "Đã huỷ xuất."
    const val CHUA_NGUON = "Còn nguồn chưa về — chưa xuất."
}
