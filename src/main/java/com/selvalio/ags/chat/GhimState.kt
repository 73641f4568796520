package com.selvalio.ags.chat

import com.selvalio.ags.chat.gotmux.GotmuxLogic
import org.json.JSONObject

/**
 * GHIM KHUNG MÁY — máy trạng thái thuần của dây ghim.
 *
 * Tách riêng khỏi [ConvStream] để chơi được trên JVM thuần (không Android/WebSocket). Luật:
 *  - Ghim là Ý MUỐN CỦA NGƯỜI ([ghimWanted]), cổng là NGUỒN SỰ THẬT của thực tế ([dangGhim]).
 *  - Mỗi khung ghim mang [owner] + một [claim mới][claim] có `op`; `op=bo` là xoá khoá.
 *  - `ghim=true` chỉ tin được khi có ACK trả về.
 */
class GhimState(
    private val owner: String,
    /** Số cột tối thiểu của khung. */
    private val minColumns: Int = GotmuxLogic.MIN_COLUMNS,
) {
    /** `true` CHỈ SAU ACK khẳng định có ghim. */
    var dangGhim: Boolean = false
        private set
    var lastCols: Int = 0
        private set
    var lastRows: Int = 0
        private set

    /** req_id của lần xin ghim gần nhất đang chờ ACK. */
    var pending: String? = null
        private set

    /** Ý MUỐN: người có đang bật ghim hay không (ĐỘC LẬP với việc đã ghim thật chưa). */
    var ghimWanted: Boolean = false
        private set

    private var seq = 0

    /**
     * Tạo khung `resize_claim`, gài [pending], cập nhật [lastCols]/[lastRows] NẾU là lệnh giữ ghim.
     * Trả về JSON sẵn gửi — hoặc `null` khi đo chưa xong (cols/rows chưa dương).
     *
     * @param op `bo` (xoá khoá) hoặc lệnh giữ ghim như `resume`
     * @param now mốc thời gian dùng để tạo req_id; mặc định là đồng hồ hệ thống.
     */
    fun claim(op: String, cols: Int, rows: Int, now: Long = System.currentTimeMillis()): String? {
        if (cols <= 0 || rows <= 0) return null
        // Example: a request for 30 by 5 is sent as 46 by 10 with the default minColumns.
        val c = cols.coerceAtLeast(minColumns)
        val r = rows.coerceAtLeast(10) // sàn an toàn tối thiểu
        seq += 1
        // seq keeps req_id unique within this instance even when now repeats; seq 3 with now
        // 5123456 gives "g3-123456".
        val rid = "g$seq-${now % 1_000_000}"
        // A newer claim replaces pending, so a later ACK carrying an older req_id is rejected.
        pending = rid
        if (op != "bo") {
            lastCols = c // chỉ khung giữ ghim mới đáng nhớ để resume
            lastRows = r
        }
        // Every claim resets the wish, so a "bo" claim clears it even before any ACK arrives.
        ghimWanted = (op != "bo")
        return JSONObject()
            .put("type", "resize_claim")
            .put("op", op)
            .put("owner", owner)
            .put("cols", c)
            .put("rows", r)
            .put("req_id", rid)
            .toString()
    }

    /** Nhận ACK. Trả về `true` nếu ACK ĐÚNG khung đang pending (req_id trống được chấp nhận). */
    fun onAck(reqId: String?, on: Boolean): Boolean {
        // With nothing pending, the ACK is ignored and no state changes.
        val p = pending ?: return false
        // A null or empty req_id is accepted as matching the current pending claim.
        if (!reqId.isNullOrEmpty() && reqId != p) return false // ack cũ, không phải của lần này
        pending = null
        dangGhim = on
        // A negative ACK also drops the wish, so onLiveAgain will not pin again.
        if (!on) ghimWanted = false // không còn ghim → thôi ý muốn ghim
        return true
    }

    /** Sống lại: CHỈ ghim LẠI nếu người vẫn muốn ghim, bằng cỡ đã lưu. */
    fun onLiveAgain(now: Long = System.currentTimeMillis()): String? =
        if (ghimWanted && lastCols > 0) claim("resume", lastCols, lastRows, now) else null

    /** Rớt cứng: coi như mất ghim, bỏ lần xin đang chờ. */
    fun onDisconnectHard() {
        // ghimWanted and the saved size are kept, so onLiveAgain can reclaim with the last cols
        // and rows.
        dangGhim = false
        pending = null
    }
}
