package com.selvalio.ags.ui.xvid

import org.json.JSONObject

/**
 * Thời gian các cảnh trên timeline: clip sau chồng lên cuối clip trước một đoạn "chuyen" giây.
 */
object AgsvCanhGiay {
    /**
     * Tolerance so a t a little before a clip start still selects that clip. batDau example: dai 5
     * and 4, chuyen 1 gives clip 2 starting at 4+3=7.
     */
    const val EPS = 0.05
    /** Thời điểm (trên timeline) clip i bắt đầu. */
    fun batDau(da: JSONObject, i: Int): Double = clips(da).take(i).sumOf { maxOf(0.1, it.num("dai") ?: 5.0) - (da.num("chuyen") ?: 0.0) }
    /** Index cảnh tại thời điểm t (clip bắt đầu trễ nhất). */
    fun canh(t: Double, da: JSONObject): Int {
        val n = clips(da).size
        // Empty clips or a NaN or infinite t gives scene 0.
        if (n == 0 || !t.isFinite()) return 0
        var o = 0
        for (i in 0 until n) if (batDau(da, i) <= t + EPS) o = i
        return o
    }
    /** Vùng chồng giữa clip [i-1] và clip [i]: (batDau, hetCanh) trên timeline. null nếu nối cụt. */
    fun vungChong(da: JSONObject, i: Int): Pair<Double, Double>? {
        val c = da.num("chuyen") ?: 0.0
        if (i < 1 || i >= clips(da).size || c <= 0) return null
        val bd = batDau(da, i)
        return bd to (bd + c)
    }
    /** Cửa sổ quanh vùng chồng để xem: (batDauXem, giay). Đệm 0.4s mỗi đầu, dài 1–2s. */
    fun cuaSoXemChuyen(da: JSONObject, i: Int): Pair<Double, Double>? {
        val (bd, heT) = vungChong(da, i) ?: return null
        // Example: start 10, chuyen 0.5 gives (9.6, 1.3); length is kept within 1 to 2 s.
        return maxOf(0.0, bd - 0.4) to minOf(2.0, maxOf(1.0, heT - bd + 0.8))
    }
}
