package com.selvalio.ags.ui.xvid

import android.util.Pair

import androidx.media3.common.OverlaySettings

/**
 * Overlay chồng 1 canh lên canh khác: alpha, tỉ lệ, góc xoay và điểm neo
 * lấy từ [g].
 */
internal class ChongOverlaySettings(
    private val alpha: Double,
    private val g: AgsvGeom,
) : OverlaySettings {
    override fun getAlphaScale(): Float = alpha.toFloat()

    /**
     * One scale on both axes keeps the aspect ratio.
     */
    override fun getScale(): Pair<Float, Float> = Pair(g.scale.toFloat(), g.scale.toFloat())

    // g.rot tính bằng radian.
    override fun getRotationDegrees(): Float = Math.toDegrees(g.rot.toDouble()).toFloat()

    /**
     * Anchors use -1..1 coordinates, so dx is doubled: dx 0.25 gives x 0.5; y stays centered.
     */
    override fun getBackgroundFrameAnchor(): Pair<Float, Float> = Pair((g.dx * 2).toFloat(), 0f)
}
