package com.selvalio.ags.ui.xvid

import org.json.JSONObject
import kotlin.math.min

object AgsvXC {

    val loai = listOf("chu", "hinh", "video", "sticker")

    /** Item đang bật, có loại hợp lệ (hoặc "sub") và có t0. */
    fun la(i: JSONObject): Boolean =
        AgsvItem.bat(i) &&
            (AgsvItem.s(i, "loai") in loai || AgsvItem.s(i, "loai") == "sub") &&
            AgsvItem.n(i, "t0") != null

    /**
     * With duoi true, only items whose layer is "duoi" are kept; with false, every other layer is
     * kept.
     */
    fun ds(items: Any?, duoi: Boolean): List<JSONObject> =
        AgsvItem.dsItem(items).filter { la(it) && (AgsvItem.s(it, "layer") == "duoi") == duoi }

    /** Khoảng thời gian (t0, t1) của item, t1 bị chặn bởi [tong]. */
    fun khoang(i: JSONObject, tong: Double): Pair<Double, Double> {
        val a = AgsvItem.n(i, "t0") ?: 0.0
        // A missing t1 becomes 0.0, which makes the interval empty.
        val b = min(AgsvItem.n(i, "t1") ?: 0.0, tong)
        return a to b
    }

    fun hien(i: JSONObject, t: Double, tong: Double): Boolean {
        val (a, b) = khoang(i, tong)
        // The interval is half-open: visible at t0 but not at t1. Empty or inverted intervals,
        // such as t0 = 2 with tong = 1.5, never show.
        return b > a && t >= a && t < b
    }
}
