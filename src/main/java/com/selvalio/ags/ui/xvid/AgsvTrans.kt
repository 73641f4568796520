package com.selvalio.ags.ui.xvid

import kotlin.math.max
import kotlin.math.min

/** Logic thuần của bộ chuyển cảnh riêng. Không phụ thuộc GL → test được trên JVM. */
object AgsvTrans {
    /** Ánh xạ id chuyển cảnh ngoài → id nội bộ. */
    val moiId = mapOf(
        "fade" to "mo", "dissolve" to "mo", "slideleft" to "truot",
        "zoomin" to "zoom", "circleopen" to "xoay", "wipeleft" to "quet",
        "pixelize" to "chop",
    )

    /** Id nội bộ được render thật. id ngoài map rơi về "mo" (an toàn). */
    val bay = setOf("chay", "mo", "truot", "zoom", "xoay", "quet", "chop")

    /** Tên hiển thị tiếng Việt cho từng id. */
    val tenVN = mapOf(
        "chay" to "Chạy", "mo" to "Mờ dần", "truot" to "Trượt",
        "zoom" to "Phóng to", "xoay" to "Xoay", "quet" to "Quét", "chop" to "Chớp",
    )

    /** Ánh xạ id ngoài (bộ công cụ) → id nội bộ; không thì giữ nguyên; sai thì "mo". */
    fun giai(id: String): String {
        // External ids are mapped first, then anything not in bay falls back to "mo": "slideleft"
        // gives "truot", an unknown "xyz" gives "mo".
        val m = moiId[id] ?: id
        return if (m in bay) m else "mo"
    }

    /**
     * Every id in bay has a name in tenVN, so the fallback to the bare id is not reached for
     * resolved ids.
     */
    fun ten(id: String): String = tenVN[giai(id)] ?: giai(id)

    /** smoothstep: x²(3 − 2x). */
    fun de(x: Double) = x * x * (3 - 2 * x)

    /** Hình học chuyển cảnh tại tiến độ p (kẹp vào [0, 1]); sau < 1 thì dịch ngang thêm một đoạn sau. */
    fun geom(id: String, p0: Double, sau0: Double): AgsvGeom {
        // Both inputs are clamped, so p = 1.3 renders like p = 1 and a negative sau like 0.
        val p = min(1.0, max(0.0, p0))
        val sau = min(1.0, max(0.0, sau0))
        // The id is matched as given, not through giai, so ids outside the internal set render
        // like "mo".
        val g = when (id) {
            "mo" -> AgsvGeom(p)
            "chay" -> AgsvGeom(p, overlay = "chay")
            "chop" -> AgsvGeom(if (p > 0.5) 1.0 else 0.0, overlay = "chop")
            "quet" -> AgsvGeom(clip = p, overlay = "quet")
            "xoay" -> { val d = 1.0; AgsvGeom(p, scale = d + (d - p) * 0.4, rot = (d - p) * -0.5) }
            "zoom" -> { val d = 1.0; AgsvGeom(p, scale = d + (d - p) * 0.4) }
            "truot" -> AgsvGeom(dx = 1 - p)
            else -> AgsvGeom(p)
        }
        // With sau = 1 the geometry is unchanged; otherwise it shifts left by sau. Example:
        // "truot" at p = 0.25, sau = 0.5 gives dx = 0.75 − 0.5 = 0.25.
        if (sau >= 1.0) return g
        return g.copy(dx = g.dx - sau)
    }
}
