package com.selvalio.ags.ui.view

/**
 * Logic thuần cho khay cạnh — không chạm Android.
 */
object SidePanelLayout {
    /** Rộng 86% màn hình, tối đa 360dp. */
    fun widthDp(screenWidthDp: Float): Float = minOf(360f, 0.86f * screenWidthDp)

    /** Quẹt: nhận nếu lốc sang trái đủ dứt (dx < -thrDp) VÀ rõ là sang ngang (|dx| > 2|dy|).
     *  Vuốt dọc / chạm / vuốt phải / quẹt chéo thì bỏ qua. */
    fun shouldOpenSwipe(dx: Float, dy: Float, thrDp: Float = 40f): Boolean =
        dx < -thrDp && kotlin.math.abs(dx) > 2f * kotlin.math.abs(dy)
}
