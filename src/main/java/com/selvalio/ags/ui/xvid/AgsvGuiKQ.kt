/*
 * Sealed result type: three payload-free cases, plus Ok (two revisions and strings) and TuChoi
 * (reason).
 */
package com.selvalio.ags.ui.xvid

sealed class AgsvGuiKQ {
    object NangCap: AgsvGuiKQ()
    object ChuaDangNhap: AgsvGuiKQ()
    object ThuLai: AgsvGuiKQ()
    data class Ok(val revDau: Long, val revCuoi: Long, val ketQua: List<String>): AgsvGuiKQ()
    data class TuChoi(val lyDo: String): AgsvGuiKQ()
}
