/*
 * Builds canned GominalKhungDai.Goi packets of one-cell GotmuxLogic.Cell rows, so long vertical
 * scrolling can be exercised without a host. khung500 returns a full 500-row frame with a 24-row
 * pane scrolled to the bottom. doiChuMoi500 returns a second packet with the same the value and
 * seq 2 that rewrites the tail of that frame. Its geometry is hard-coded, so it only lines up with
 * khung500 called at its default 46 columns.
 */
package com.selvalio.ags.ui.chat

import com.selvalio.ags.chat.gominal.GominalKhungDai
import com.selvalio.ags.chat.gotmux.GotmuxLogic
import com.selvalio.ags.chat.gotmux.graphemesOf

internal object GominalDemoFixture {

    /**
     * Puts the whole text in one cell at column 0. The third argument is the grapheme count, not
     * the String length, and is floored at 1 so an empty row still gets 1; "❯ _" gives 3.
     */
    private fun row(text: String, fg: String = "", bg: String = "", a: Int = 0): List<GotmuxLogic.Cell> =
        listOf(GotmuxLogic.Cell(text, 0, graphemesOf(text).size.coerceAtLeast(1), fg, bg, a, ""))

    /** Khung 500 dòng (paneRows cố định 24) để test cuộn dọc dài trên device. */
    fun khung500(cols: Int = 46): GominalKhungDai.Goi<List<GotmuxLogic.Cell>> {
        // n only presizes the list; the real size comes from lines.size. 3 header rows, 487 loop
        // rows and 10 footer rows add up to exactly 500.
        val n = 500
        val pane = 24
        val lines = ArrayList<List<GotmuxLogic.Cell>>(n)
        lines.add(row("\u256d\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u256e", "i14"))
        lines.add(row("│ ⚙ Gominal khung dài · 500 dòng tiếng Việt │", "i11", a = 1))
        lines.add(row("\u2570\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u256f", "i14"))
        // i runs from 4 to 490, so the first loop row uses pattern 4 and the first boxed group
        // starts at i = 10. Each %03d pads i, so 7 becomes 007.
        for (i in 4 until 491) {
            lines.add(
                when (i % 10) {
                    0 -> row("\u256d\u2500 Nh\u1ecbp #%03d \u00b7 \u273b \u0110\u1ed3ng b\u1ed9 khung d\u00e0i \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u256e".format(i), "i14")
                    1 -> row("│ ⚙ Kiểm tra cột thẳng sau ký tự rộng ✻ ⏺ ❯ │", "i11")
                    2 -> row("│   Tiếng Việt có dấu chuẩn NFC: ă â đ ê ô ơ │", "i15")
                    3 -> row("\u2570\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u256f", "i14")
                    4 -> row("❯ ags status --khung-dai --dong=%03d".format(i), "i10", a = 1)
                    5 -> row("⏺ Đã nhận lát %03d: 0 lệch cột, cuộn mượt.".format(i), "i15")
                    6 -> row("  Xem chi tiết: https://ags.example/d11b/%03d".format(i), "i12")
                    7 -> row("  Tệp: /home/user/ags/GominalKhungDai.kt:%d".format(i), "i8")
                    8 -> row("✻ Đang giữ neo dòng tuyệt đối ở giữa khung…", "i13")
                    else -> row("  Dòng nhật ký #%03d — khung dài trong GoTMUX".format(i), "i7")
                }
            )
        }
        lines.add(row("\u256d\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u256e", "i10"))
        lines.add(row("│ ✻ Đáy khung dài Gominal (dòng 491..500)   │", "i10", a = 1))
        lines.add(row("│ ⚙ ⏺ ❯ thẳng cột · hộp ╭─╮ không méo       │", "i11"))
        lines.add(row("\u2570\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u256f", "i10"))
        lines.add(row("❯ git status --short", "i14", a = 1))
        lines.add(row("⏺ GominalVuot.kt · ManChat.kt · GominalDai", "i15"))
        lines.add(row("✻ Sẵn sàng gõ lệnh tiếp hoặc cuộn ngược lên", "i10"))
        lines.add(row("  https://ags.example/gominal-khung-dai", "i12"))
        lines.add(row("❯ _", "i15", a = 1))
        // 46 digits, the same as the default cols, giving the last row as a column ruler.
        lines.add(row("0123456789012345678901234567890123456789012345", "i8"))
        val total = lines.size
        // Becomes song: 500 - 24 = 476, which leaves the last 24 rows in the pane.
        val scroll = total - pane
        return GominalKhungDai.Goi(
            type = "gominal_khung",
            the = "the-d11b",
            seq = 1,
            dau = 0,
            goc = 0,
            song = scroll,
            cols = cols,
            rows = pane,
            alt = false,
            cu = false,
            cx = 2,
            cy = pane - 2,
            hidden = false,
            mouse = "none",
            lines = lines,
            wrap = List(total) { false },
        )
    }

    /** Đợt chữ mới: 3 dòng cuối sau khung 500, không cần host phát tải lớn. */
    fun doiChuMoi500(): GominalKhungDai.Goi<List<GotmuxLogic.Cell>> {
        val body = listOf(
            row("⏺ [Mới] Host vừa gửi thêm dòng kết quả 501!", "i10", a = 1),
            row("❯ _", "i15", a = 1),
            row("0123456789012345678901234567890123456789012345", "i8"),
        )
        // Starting at tu = 498, the three body rows reach 501, one more than khung500's 500. song
        // 477 is khung500's 476 plus that one row, and cols 46, rows 24 and cy 22 repeat its
        // defaults.
        return GominalKhungDai.Goi(
            type = "gominal_doi",
            the = "the-d11b",
            seq = 2,
            tu = 498,
            dau = 0,
            goc = 0,
            song = 477,
            cols = 46,
            rows = 24,
            cx = 2,
            cy = 22,
            hidden = false,
            lines = body,
            wrap = listOf(false, false, false),
        )
    }
}
