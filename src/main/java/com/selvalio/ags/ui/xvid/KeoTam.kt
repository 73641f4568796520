package com.selvalio.ags.ui.xvid

/** Một kẹo trên lưới: độ lệch `dx,dy`, tỉ lệ `ts` (mặc định 1), góc `dg`,
 *  vận tốc `vx,vy` (có thể `null`); `id` là định danh. */
data class KeoTam(
    val id: String, val hop: AgsvCham.Hop,
    val dx: Double = 0.0, val dy: Double = 0.0,
    val ts: Double = 1.0, val dg: Double = 0.0,
    val vx: Double? = null, val vy: Double? = null,
)
