package com.selvalio.ags.ui.xvid

import java.util.Locale

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

/**
 * Thuoc do thoi gian cua du an: doi px <-> giay, bac luoi va nhan vach.
 *
 * Moi ham deu chan dai <= 0 / NaN / Infinity de khong sinh so vo nghia.
 */
object AgsvThuoc {

    /** Tong thoi luong du an (giay): bat dau sau canh cuoi + chuyen, chan >= 0. */
    fun tong(da: JSONObject): Double {
        val n = clips(da).size
        if (n == 0) return 0.0                           // du an rong -> 0
        val batDau = AgsvCanhGiay.batDau(da, n)
        // batDau at index n is the start after the last clip. Adding chuyen and clamping keeps the
        // total >= 0.
        return max(0.0, batDau + (da.num("chuyen") ?: 0.0))
    }

    /** Bac luoi (giay/vach): bac nho nhat co do rong >= minPx. */
    fun buoc(rong: Double, tong: Double, minPx: Double = 48.0): Double {
        if (rong <= 0 || tong <= 0 || rong.isNaN() || rong.isInfinite() ||
            tong.isNaN() || tong.isInfinite()) return 1.0
        // e.g. rong 600 px and tong 60 s: step 2 gives 20 px, step 5 gives 50 px >= 48, so 5 s is
        // chosen.
        for (b in BAC) if ((rong * b) / tong >= minPx) return b
        // If even 600 s is narrower than minPx, the coarsest step is used anyway.
        return BAC.last()
    }

    /** Danh sach vach (giay) tu 0 den tong. Cap tran 400. */
    fun vach(tong: Double, buoc: Double): List<Double> {
        if (!(tong > 0 && buoc > 0 && tong.isFinite())) return emptyList()
        // The epsilon keeps 3.0/0.1 = 29.999... counting as 30 ticks. The cap bounds the list to
        // 401 entries, including 0.
        val n = min(400, floor(tong / buoc + 1e-9).toInt())
        return (0..n).map { it * buoc }
    }

    /** px → thoi gian (giay), kep [0,1]; dau vao khong hop le -> 0. */
    fun giay(px: Double, rong: Double, tong: Double): Double {
        if (!(rong > 0 && px.isFinite() && tong > 0)) return 0.0
        return min(max(px / rong, 0.0), 1.0) * tong
    }

    /** Thoi gian (giay) → px; dau vao khong hop le -> 0. */
    fun px(giay: Double, rong: Double, tong: Double): Double {
        if (!(rong > 0 && tong > 0 && giay.isFinite())) return 0.0
        return min(max(giay / tong, 0.0), 1.0) * rong
    }

    /** Nhan vach: <1s -> m:ss.d ; >=1s -> m:ss. */
    fun nhan(t: Double, buoc: Double): String {
        val m = t.toInt() / 60
        val s = t - m * 60
        // e.g. t=75.3 and buoc 0.5 -> "1:15.3"; %04.1f pads 5.3 to "05.3".
        return if (buoc < 1.0) String.format(Locale.US, "%d:%04.1f", m, s)
        else String.format(Locale.US, "%d:%02d", m, floor(s).toInt())
    }

    /** Thoi gian (giay) ung voi px trong canh i: kep trong dai canh, cong them
     *  thoi diem bat dau cua canh. */
    fun giayTrongCanh(da: JSONObject, i: Int, px: Double, rong: Double): Double {
        val d = daiCanh(da, i); val b = AgsvCanhGiay.batDau(da, i)
        // The cap at d-0.1 keeps a pointer at the right edge inside clip i instead of the next
        // clip's start: d=5 -> at most b+4.9.
        return minOf(giay(px, rong, d), max(0.0, d - 0.1)) + b
    }

    /** Dai canh i (toi thieu 0.1, mac dinh 5). Canh khong ton tai = 0. */
    fun daiCanh(da: JSONObject, i: Int): Double {
        val c = clips(da).getOrNull(i) ?: return 0.0
        // A missing or non-numeric dai falls back to 5. Smaller values are raised to 0.1.
        return c.num("dai")?.let { max(0.1, it) } ?: 5.0
    }

    private val BAC = doubleArrayOf(0.1, 0.25, 0.5, 1.0, 2.0, 5.0, 10.0, 15.0, 30.0, 60.0, 120.0, 300.0, 600.0)
}
