package com.selvalio.ags.ui.wellness

import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * Toán thuần của bản đồ vẽ đường đi — trục thời gian có PHÓNG TO/THU NHỎ và
 * CUỘN TRÁI/PHẢI (cửa sổ nhìn tính bằng phút trong ngày).
 * Trục hiện tại dài "từ 0 giờ sáng đến bây giờ" (không ghim 24h).
 */
object WalkChartMath {

    /** Mức phóng to tối đa: cửa sổ nhìn còn tối thiểu ngần này phút. */
    const val MIN_VISIBLE = 30f

    /** Chiều dài trục thời gian = phút từ 0 giờ đến bây giờ (tối thiểu 1h cho ngày rất sớm). */
    fun total(nowMin: Int): Float = maxOf(60, nowMin).toFloat()

    /** Cửa sổ nhìn kẹp vào khoảng [MIN_VISIBLE, total] (cửa sổ > trục nghĩa là cả ngày). */
    fun clampVisible(v: Float, total: Float): Float = v.coerceIn(minOf(MIN_VISIBLE, total), total)

    /** Mép trái cửa sổ kẹp để không lọt khỏi trục. */
    fun clampStart(start: Float, visible: Float, total: Float): Float =
        start.coerceIn(0f, maxOf(0f, total - visible))

    /**
     * Phóng với hệ số [zoomChange] (kéo ngón bung ra → >1 → cửa sổ hẹp lại). Mốc neo =
     * [centerMin]: điểm này giữ nguyên vị trí trên màn hình. Trả
     * (mép trái mới đã kẹp, cửa sổ mới đã kẹp).
     */
    fun zoom(
        start: Float,
        visible: Float,
        zoomChange: Float,
        centerMin: Float,
        total: Float,
    ): Pair<Float, Float> {
        // A zoomChange above 1 shrinks the window. A zoomChange of 0 gives Infinity, which the
        // clamp turns into the whole axis.
        val nv = clampVisible(visible / zoomChange, total)
        // This keeps centerMin at the same fraction of the window. For example, start 0, visible
        // 120, center 60 and zoom 2 give nv 60 and ns 60 - 60*60/120 = 30, so minute 60 stays
        // mid-screen.
        val ns = centerMin - (centerMin - start) * nv / visible
        return clampStart(ns, nv, total) to nv
    }

    /** Quy phút-trong-ngày về tọa độ x ([width] px), theo cửa sổ nhìn (âm = lọt ngoài mép trái). */
    fun xOf(min: Float, start: Float, visible: Float, width: Float): Float = (min - start) / visible * width

    /** Khoảng tick giờ theo độ rộng cửa sổ nhìn (phóng to càng sâu, chia càng mịn: 1h hoặc 3h). */
    fun tickStepHours(visible: Float): Int = if (visible < 360f) 1 else 3

    /** Nhãn tick ("0 giờ sáng" đầu ngày, sau đó "Nh"). */
    fun label(hour: Int): String = if (hour == 0) "0 giờ sáng" else "${hour}h"

    /**
     * Quyết một cử chỉ kéo ngón phải cuộn hay không. Ngón số ≥2 = pinch → cuộn. Một ngón:
     * dominance PHẢI rõ (ngang > dọc) mới cuộn; vuốt dọc = trôi trang qua bản đồ; dưới slop =
     * chưa quyết.
     */
    fun decide(pointers: Int, dx: Float, dy: Float, slop: Float): Mode = when {
        // Two or more pointers pan regardless of slop, so a pinch is never handed to page
        // scrolling.
        pointers >= 2 -> Mode.PAN
        // The slop check runs before the dominance check, so small jitter cannot lock the gesture
        // into a direction.
        abs(dx) < slop && abs(dy) < slop -> Mode.UNDECIDED // chưa đủ bằng chứng → chờ tiếp
        // A tie with |dx| equal to |dy| falls through to IGNORE.
        abs(dx) > abs(dy) -> Mode.PAN // vuốt ngang rõ → cuộn bản đồ
        else -> Mode.IGNORE // vuốt dọc → trôi trang
    }

    enum class Mode { UNDECIDED, PAN, IGNORE }
}
