/*
 * Holds the scroll and paging state for a terminal frame view built over `k`, with no Android UI.
 * Host packets enter through `nhan`, which routes error and jump packets, passes the rest to
 * `k.ap`, and returns a pixel offset to scroll to, or null to leave the view as it is. User
 * scrolling reaches `onScrolled` and `cuonTrang`, which flip `followBottom` and fire the
 * callbacks. Requests for more rows go out through `requestMore` to `onXin` and set `xinCho`,
 * which `dangXin` treats as expired after 3000 ms of `clockMs`.
 */
package com.selvalio.ags.chat.gominal

import com.selvalio.ags.chat.gotmux.GotmuxLogic
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/** Trạng thái khung Gominal. Không import Android UI. */
class GominalKhungController {
    val k = GominalKhungDai<List<GotmuxLogic.Cell>>()
    var bam: Boolean? = null          // null → dùng oDay
    var followBottom = true
    var chipText = ""                 // "" | "↓ Có chữ mới" | "↓ Về đáy"
        private set
    var coTT: GominalCoTT? = null     // null cho tới khi nhận onGominalCo
        private set
    var nhayCho: Int? = null          // abs-row cần sang: nhảy tới khi đã có trong khung
        private set
    var veDayCho = false              // đang chờ khung mới nhất để về đáy
        private set
    /** cờ "đang xin" — true khi chờ tin trả về (timeout 3s tự nhả) */
    var xinCho = false
        private set
    var xinLucMs = 0L
        private set
    var hostCuLoi: String? = null     // gominal_loi từ host cũ cần cập nhật
    var clockMs: () -> Long = { System.currentTimeMillis() }
    var onXin: ((the: String?, truoc: Int?) -> Unit)? = null
    var onUserScrolledUp: (() -> Unit)? = null
    var onReachedBottom: (() -> Unit)? = null
    var onBanhXe: ((String, Int) -> Unit)? = null
    var onPhim: ((String) -> Unit)? = null

    val coChuMoi: Boolean get() = GominalVuot.kieuChip(chipText) == "moi"
    val dangXin: Boolean get() = dangXin(xinCho, xinLucMs, clockMs())

    /** Neo cuộn: hàng tuyệt đối + độ lệch pixel trong hàng. */
    data class Neo(val abs: Int, val le: Double)

    fun reset() {
        k.reset()
        followBottom = true; chipText = ""; hostCuLoi = null; nhayCho = null
        veDayCho = false; xinCho = false; xinLucMs = 0L
    }

    fun onGominalCo(obj: JSONObject) { coTT = GominalCoTT.fromJson(obj) }
    /**
     * Adds whole rows scrolled to `k.dau`, with `cellH` floored at 1 so it never divides by zero.
     * For example, scrollY 95, cellH 20 and dau 100 give 104.
     */
    fun dinhAbs(scrollY: Double, cellH: Double) = k.dau + (scrollY / max(1.0, cellH)).toInt()
    /**
     * Counts as bottom within half a cell. With viewH 400, contentH 1000 and cellH 20, any scrollY
     * of 590 or more qualifies.
     */
    fun oDay(scrollY: Double, viewH: Double, contentH: Double, cellH: Double) =
        scrollY + viewH >= contentH - cellH / 2

    fun computeNeo(scrollY: Double, viewH: Double, contentH: Double, cellH: Double): Neo? {
        if (k.lines.isEmpty()) return null
        // No anchor is kept while following the bottom unless `k.cu` is set. A non-null `bam`
        // replaces the measured bottom check.
        val laoTung = if (followBottom) (bam ?: oDay(scrollY, viewH, contentH, cellH)) && !k.cu else false
        if (laoTung) return null
        val ch = max(1.0, cellH)
        // The second value is the pixel offset inside the top row: scrollY 95 with cellH 20 gives
        // 15.
        return Neo(dinhAbs(scrollY, ch), scrollY % ch)
    }

    fun nhan(g: GominalKhungDai.Goi<List<GotmuxLogic.Cell>>, scrollY: Double, viewH: Double, contentH: Double, cellH: Double): Double? {
        // A missing or blank `loi` falls back to the default message.
        if (g.type == "gominal_loi") { hostCuLoi = g.loi?.ifBlank { null } ?: "Host cũ cần cập nhật để dùng Gominal."; return null }
        if (g.type == "gominal_nhay") return nhay(g.dong ?: 0, g.tim, g.sau, viewH, contentH, cellH)
        hostCuLoi = null
        // The anchor is taken before the packet is applied, so it describes the old frame. It is
        // skipped while `veDayCho` is set or when `k.giuNeo` returns false.
        val neo = if (veDayCho) null else k.giuNeo(g).takeIf { it }?.let { computeNeo(scrollY, viewH, contentH, cellH) }
        if (g.type == "gominal_moi") {
            if (!k.cu) return null
            val (_, ap) = k.moi(g.the, g.goc)
            if (ap) { requestMore(null); return null }
            chipText = "↓ Có chữ mới"
            return targetOffset(neo, viewH, cellH)
        }
        // If `k.ap` rejects the packet, more rows are requested unless an earlier request is still
        // pending.
        val kq = k.ap(g) ?: run { if (!dangXin) requestMore(null); return null }
        // Only a `gominal_khung` packet clears the pending request and the bottom-wait flag.
        if (g.type == "gominal_khung") { xinCho = false; veDayCho = false }
        if (neo != null && (kq.first >= 0 || k.cu)) chipText = if (k.cu) "↓ Về đáy" else "↓ Có chữ mới"
        return targetOffset(neo, viewH, cellH)
    }

    fun targetOffset(neo: Neo?, viewH: Double, cellH: Double): Double {
        // `day` is the bottom offset: rows times cell height plus 4 px, minus viewH, never below
        // 0. For example, 50 rows of 20 px in a 400 px view give 604.
        val ch = max(1.0, cellH); val day = max(0.0, k.lines.size * ch + 4 - viewH)
        // A pending jump wins over the anchor. Once its row is inside the frame, `nhayCho` is
        // cleared and the offset is clamped to `day`.
        nhayCho?.let { dong -> k.trongKhung(dong)?.let { dong0 -> nhayCho = null; return min(dong0 * ch, day) } }
        if (neo != null) return min(day, GominalKhungDai.giuNeo(neo.abs, k.dau, ch) + neo.le)
        return day
    }

    fun veDay(viewH: Double, cellH: Double, chuDong: Boolean = false, cungMode: Boolean = false): Double? {
        followBottom = true; chipText = ""; nhayCho = null
        if (!k.cuonGoc) {
            if (!chuDong) return null
            // Without `cuonGoc`, scrolling is done by input: twelve NPage keys in `cungMode` or
            // when `k.mouse` is empty or "none", otherwise two wheel events.
            if (cungMode || k.mouse == "none" || k.mouse.isEmpty()) repeat(12) { onPhim?.invoke("NPage") }
            else { onBanhXe?.invoke("NPage", 100); onBanhXe?.invoke("NPage", 100) }
            return null
        }
        // While `k.cu` is set, the newest frame must arrive first. `veDayCho` makes `nhan` skip
        // anchoring until a `gominal_khung` clears it.
        if (k.cu) { veDayCho = true; if (!dangXin) requestMore(null); return null }
        return max(0.0, k.lines.size * max(1.0, cellH) + 4 - viewH)
    }

    fun nhay(dong: Int, tim: Boolean, sau: Boolean, viewH: Double, contentH: Double, cellH: Double): Double? {
        if (!tim) return if (sau) veDay(viewH, cellH) else null
        return k.trongKhung(dong)?.let {
            val target = min(it * max(1.0, cellH), max(0.0, contentH - viewH))
            if (!oDay(target, viewH, contentH, cellH) && followBottom) { followBottom = false; onUserScrolledUp?.invoke() }
            target
        } ?: run { if (followBottom) { followBottom = false; onUserScrolledUp?.invoke() }; nhayCho = dong; requestMore(k.rows + dong); null }
    }

    fun onScrolled(scrollY: Double, viewH: Double, contentH: Double, cellH: Double, userDragging: Boolean = false) {
        if (k.alt || k.lines.isEmpty()) return
        if (oDay(scrollY, viewH, contentH, cellH)) {
            chipText = if (k.cu) "↓ Về đáy" else ""
            if (!k.cu && !followBottom && userDragging) { followBottom = true; onReachedBottom?.invoke() }
            return
        }
        if (followBottom && !veDayCho && userDragging) { followBottom = false; onUserScrolledUp?.invoke() }
        // Within one cell of the top, and when `k.dau` exceeds `k.goc`, rows before `k.dau` are
        // requested unless a request is pending.
        if (!dangXin && scrollY < cellH && k.dau > k.goc) requestMore(k.dau)
    }

    fun cuonTrang(len: Boolean, scrollY: Double, viewH: Double, contentH: Double, cellH: Double): Double {
        if (len && followBottom) { followBottom = false; onUserScrolledUp?.invoke() }
        val ch = max(1.0, cellH)
        // Steps one page minus two cells, but at least one cell, clamped to 0..contentH-viewH.
        // With viewH 400 and cellH 20, one step is 360.
        return min(max(0.0, scrollY + (if (len) -1.0 else 1.0) * max(ch, viewH - 2 * ch)), max(0.0, contentH - viewH))
    }

    private fun requestMore(truoc: Int?) { xinCho = true; xinLucMs = clockMs(); onXin?.invoke(k.the, truoc) }

    /**
     * A request counts as pending only for 3000 ms after it is sent, so a reply that never arrives
     * cannot block later requests.
     */
    companion object { fun dangXin(cho: Boolean, lucMs: Long, nowMs: Long) = cho && nowMs - lucMs < 3000 }
}
