package com.selvalio.ags.chat.gominal

/**
 * Các mục của menu nút 💬 (id + nhãn + icon + trạng thái), dựng ở một chỗ để mọi nơi
 * hiển thị menu dùng chung một danh sách.
 */
object ManChatMenu {
    /**
     * Danh sách mục theo thứ tự hiển thị. `gmSan` bật các mục chỉ dùng được trong gominal;
     * `cung` = đang cuộn cứng; `coGhim` bật mục ghim; `ghimCua` = máy này đã ghim.
     */
    fun muc(
        gmSan: Boolean = false,
        nhay: Boolean = false,
        cung: Boolean = false,
        coGhim: Boolean = false,
        ghimCua: Boolean = false,
    ): List<Muc> {
        // Entries are added in display order. Muc arguments are positional: id, label, icon, bat,
        // dong, chon.
        val it = mutableListOf<Muc>()
        it.add(Muc("len", "Trang lên", "chevron.up", true, false, false))
        it.add(Muc("xuong", "Trang xuống", "chevron.down", true, false, false))
        it.add(Muc("truoc", "Prompt trước", "arrow.up.to.line", nhay, false, false))
        it.add(Muc("sau", "Prompt sau", "arrow.down.to.line", nhay, false, false))
        // Nhãn theo chế độ cuộn thật (cung chỉ có nghĩa trong gominal).
        val cuonHien = if (gmSan && cung) "Cứng" else "Mềm"
        // Enabled only when gmSan is true. Without gmSan the label reads "Mềm" even if cung is
        // true.
        it.add(Muc(
            "cuon", "Kiểu cuộn: $cuonHien", "rectangle.split.1x2", gmSan, false, false,
        ))
        // Máy này đã ghim → đổi thành "Bỏ ghim" (id boghim, icon pin.fill).
        val boGhim = gmSan && ghimCua
        // The pin slot always takes one position, but its id, label and icon switch together
        // between "ghim" and "boghim". Handlers must accept both ids. It is enabled only when
        // gmSan and coGhim are both true.
        it.add(Muc(
            if (boGhim) "boghim" else "ghim",
            if (boGhim) "Bỏ ghim" else "Ghim cỡ theo máy này",
            if (boGhim) "pin.fill" else "pin",
            gmSan && coGhim, true, false,
        ))
        it.add(Muc("cauhinh", "Cấu hình gominal…", "gearshape", gmSan, true, false))
        return it
    }

    /** Bước chỉnh cỡ chữ: làm tròn cỡ hiện tại rồi cộng [d], chặn dưới 8 và chặn trên
     *  [tran] (trần cũng không dưới 8). */
    fun buocCo(fs: Double, d: Int, tran: Double): Double =
        minOf(maxOf(8.0, tran), maxOf(8.0, kotlin.math.round(fs) + d))

    /**
     * chon defaults to false, and every entry built in muc passes false.
     */
    data class Muc(
        val id: String, val chu: String, val icon: String,
        val bat: Boolean, val dong: Boolean, val chon: Boolean = false,
    )
}
