package com.selvalio.ags.ui.xvid

import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * AgsvKeoItem — phép toán của chức năng KÉO-THẢ item trên canh: dịch hộp trong lề sân,
 * tìm-kiếm-nhị-phân toạ độ sau khi kéo, nam-châm GIÓNG (tâm / mép), và lịch hiện item.
 */
object AgsvKeoItem {

    /** Bước nhích nhỏ. */
    const val BUOC_NHICH: Double = 0.0025

    /** Lề an toàn của sân (tỉ lệ theo W/H). */
    const val LE: Double = 0.04

    /** Hộp của item: chữ (chỉ khi `cu` rỗng) hoặc media; null khi không có hộp. */
    fun hop(
        it: JSONObject, W: Double, H: Double,
        nguon: (String) -> Pair<Double, Double>,
        doChu: AgsvCham.DoChu
    ): AgsvCham.Hop? {
        if (AgsvItem.s(it, "loai") == "chu") {
            // A text item has a box only when "cu" is empty; otherwise null, so sauKeo also
            // returns null.
            if (AgsvItem.s(it, "cu").isEmpty()) {
                return AgsvCham.hopChu(it, W, H, doChu)
            }
            return null
        }
        return AgsvCham.hopMedia(it, W, H, nguon)
    }

    /**
     * When the box is larger than the allowed span (hi < lo), return the midpoint so it sits
     * centred; e.g. W=100, w=95 gives lo=4, hi=1, result 2.5.
     */
    private fun clampRange(v: Double, lo: Double, hi: Double): Double =
        if (hi < lo) (lo + hi) / 2 else min(max(v, lo), hi)

    /** Dịch hộp kích-thước-cố-định + kẹp mép sân:
        mép trong [LE, 1-LE]; hộp LỚN HƠN vùng → đặt giữa. */
    fun dich(r: AgsvRect, dx: Double, dy: Double, W: Double, H: Double): AgsvRect {
        return AgsvRect(
            clampRange(r.x + dx, W * LE, W * (1 - LE) - r.w),
            clampRange(r.y + dy, H * LE, H * (1 - LE) - r.h),
            r.w, r.h
        )
    }

    /**
     * Sau khi kéo: tìm nhị phân toạ độ x/y (0..1) của item để hộp tới vị trí đã dịch.
     * Trả null khi item không có hộp. Mỗi bước thử một bản sao item rồi tính lại hộp.
     */
    fun sauKeo(
        it: JSONObject, dx: Double, dy: Double, W: Double, H: Double,
        nguon: (String) -> Pair<Double, Double>,
        doChu: AgsvCham.DoChu
    ): Pair<Double, Double>? {
        val hit0 = hop(it, W, H, nguon, doChu) ?: return null
        val target = dich(hit0.rect, dx, dy, W, H)
        var sx = searchSnap(it, W, H, nguon, doChu, "x", target.x) { h -> h.rect.x }
        var sy = searchSnap(it, W, H, nguon, doChu, "y", target.y) { h -> h.rect.y }
        return sx to sy
    }

    private fun searchSnap(
        it: JSONObject, W: Double, H: Double,
        nguon: (String) -> Pair<Double, Double>,
        doChu: AgsvCham.DoChu,
        khoa: String, muc: Double, lay: (AgsvCham.Hop) -> Double
    ): Double {
        var lo = 0.0
        var hi = 1.0
        var i = 0
        // Forty halvings shrink [0, 1] to about 1e-12, far below the 0.001 rounding. The search
        // assumes the box coordinate rises with the key.
        while (i < 40) {
            val mid = (lo + hi) / 2
            val probe = J.cp(it).put(khoa, mid)
            val hit = hop(probe, W, H, nguon, doChu)
            // A probe with no box, or one already within 1e-9 of the target, counts as reached and
            // lowers hi.
            if (hit != null && lay(hit) < muc - 1e-9) lo = mid else hi = mid
            i++
        }
        // If the target is never reached, hi stays 1.0; the result is rounded to 3 decimals, e.g.
        // 0.4567 → 0.457.
        return Math.round(hi * 1000).toDouble() / 1000
    }

    /**
     * GIÓNG: trong ngưỡng nguong, chọn cặp (hộp, sân) gần nhau nhất (|b-a| nhỏ nhất).
     * dx/dy = mức dịch điều chỉnh (0 = tự do); vx/vy = toạ độ-sân đường gióng (null = không có).
     */
    data class Gong(val dx: Double, val dy: Double, val vx: Double?, val vy: Double?)

    private fun closestPair(nguong: Double, cs: List<Pair<Double, Double>>): Pair<Double, Double>? {
        var best: Pair<Double, Double>? = null
        for (c in cs) {
            // The threshold is inclusive. On ties the strict < keeps the earlier candidate:
            // centre, then low margin, then high margin.
            if (kotlin.math.abs(c.first - c.second) <= nguong &&
                (best == null || kotlin.math.abs(c.first - c.second) < kotlin.math.abs(best.first - best.second))
            ) best = c
        }
        return best
    }

    fun gong(r: AgsvRect, W: Double, H: Double, nguong: Double): Gong {
        val hx = closestPair(nguong, listOf(
            r.midX to W / 2, r.x to W * LE, r.maxX to W * (1 - LE)
        ))
        val hy = closestPair(nguong, listOf(
            r.midY to H / 2, r.y to H * LE, r.maxY to H * (1 - LE)
        ))
        // The offset is guide minus box, so adding it snaps the box; e.g. midX=48, W=100 gives
        // dx=2, vx=50.
        return Gong(
            dx = hx?.let { it.second - it.first } ?: 0.0,
            dy = hy?.let { it.second - it.first } ?: 0.0,
            vx = hx?.second, vy = hy?.second
        )
    }

    /**
     * Item có hiện lúc tLocal: phải đang bật, không trước `tu`, không sau `den`
     * (den ≤ 0 = không hết hạn).
     */
    fun dangHien(it: JSONObject, tLocal: Double): Boolean {
        if (!AgsvItem.bat(it)) return false
        val tu = AgsvItem.n(it, "tu")
        if (tu != null && tLocal < tu) return false
        val den = AgsvItem.n(it, "den")
        // Both bounds are inclusive. A null or non-positive den means no end.
        if (den != null && den > 0 && tLocal > den) return false
        return true
    }

    /** Cộng góc rồi bọc về ±180, làm tròn 3 số lẻ. */
    fun goc(g0: Double, them: Double): Double {
        // Kotlin % keeps the dividend's sign. For example, 170+30=200 wraps to -160, and -190
        // wraps to 170. Exactly ±180 is left unchanged.
        var g = (g0 + them) % 360
        if (g > 180) g -= 360
        else if (g < -180) g += 360
        return Math.round(g * 1000).toDouble() / 1000
    }

    /** Tỉ lệ mới = gốc × nhân, kẹp [0.05, 5], làm tròn 3 số lẻ. */
    fun to(t0: Double, nhan: Double): Double =
        Math.round(min(5.0, max(0.05, t0 * nhan)) * 1000).toDouble() / 1000

    /** Nhích điểm (x, y), kẹp mỗi trục vào [0, 1], làm tròn 3 số lẻ. */
    fun nhich(x: Double, y: Double, dx: Double, dy: Double): Pair<Double, Double> =
        (Math.round(min(1.0, max(0.0, x + dx)) * 1000).toDouble() / 1000) to
            (Math.round(min(1.0, max(0.0, y + dy)) * 1000).toDouble() / 1000)

    /** Số nấc khi giữ: 4 + một nấc mỗi 90 ms. */
    fun nacGiu(ms: Long): Int = (ms / 90L).toInt() + 4
}
