package com.selvalio.ags.ui.xvid

import kotlinx.coroutines.delay

/**
 * BỘ GỬI LỆNH. Gọi [chay] trong 1 coroutine —
 * bơm tuần tự từng lệnh đến khi hàng rỗng/THỬ LẠI quá ngưỡng/dừng.
 * Retry DÙNG CHUNG [AgsvLui]: mất mạng → lùi dần; gửi được hoặc bị từ chối thì reset vòng.
 * Giao từng lệnh qua [AgsvLenhVanChuyen]; kết quả ghi vào hàng; báo UI qua callback.
 */
class AgsvBoGui(
    val hang: AgsvLenhHang,
    val vc: AgsvLenhVanChuyen,
    /** khoảng chờ giữa 2 lần thử (s). Mặc định = delay(s·1000). */
    private val ngu: suspend (Double) -> Unit = { s -> delay((1000 * s).toLong()) },
) {
    // Once set, chay exits at once and only moKhoa clears it.
    var dung = false   // dừng hẳn (cần nâng cấp / cần đăng nhập)
        private set
    // Volatile because kich can set this from another thread while chay runs.
    @Volatile private var kichCho = false   // kích bơm NGAY lệnh sẵn, không ngủ lùi

    var khiAck: (AgsvLenhBatch, revCuoi: Long, ketQua: List<String>) -> Unit = { _, _, _ -> }
    var khiTuChoi: (AgsvLenhBatch, lyDo: String) -> Unit = { _, _ -> }
    var khiNangCap: () -> Unit = {}
    var khiCanDangNhap: () -> Unit = {}

    /** Kích bơm NGAY khi vừa ghi lệnh (không phải chờ lùi). */
    fun kich() { kichCho = true; lui.datLai() }

    /** Vòng lùi (dùng chung) cho các lần THỬ LẠI. */
    val lui = AgsvLui()

    fun moKhoa() { dung = false }

    /** Bơm đến khi hàng rỗng / THỬ LẠI vượt [toiDaThu] (0 = không giới hạn) / bị dừng. */
    suspend fun chay(toiDaThu: Int = 0) {
        // Counts consecutive ThuLai results only; Ok and TuChoi reset it to 0.
        var thuLien = 0
        while (!dung) {
            val b = hang.layDeGui() ?: return
            val kq = vc.gui(b)
            // The result is stored before branching; callbacks get the stored batch, and none fire
            // when it is null.
            val goc = hang.ghiKetQua(b.batchId, kq)
            when (kq) {
                is AgsvGuiKQ.Ok -> { lui.datLai(); thuLien = 0; if (goc != null) khiAck(goc, kq.revCuoi, kq.ketQua) }
                is AgsvGuiKQ.TuChoi -> { lui.datLai(); thuLien = 0; if (goc != null) khiTuChoi(goc, kq.lyDo) }
                AgsvGuiKQ.NangCap -> { dung = true; khiNangCap() }
                AgsvGuiKQ.ChuaDangNhap -> { dung = true; khiCanDangNhap() }
                AgsvGuiKQ.ThuLai -> {
                    thuLien++
                    if (toiDaThu > 0 && thuLien >= toiDaThu) return
                    val d = lui.tiep()   // mất mạng → lùi dần
                    // KHÔNG ngủ độ lùi nếu lệnh mới vừa được kích trong lúc lùi
                    if (kichCho) kichCho = false else ngu(d)
                }
            }
        }
    }
}
