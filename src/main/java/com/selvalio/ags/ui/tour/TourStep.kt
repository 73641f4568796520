package com.selvalio.ags.ui.tour

/** Các bước của kịch bản tour. */
sealed interface TourStep {
    /** Bấm tab (id thẻ). */
    data class PressTab(val id: String) : TourStep
    /** Bấm nút (id thẻ). */
    data class Press(val id: String) : TourStep
    /** Đổi tab (index). */
    data class Tab(val n: Int) : TourStep
    /** Mở cửa sổ (id). */
    data class Open(val id: String) : TourStep
    /** Cuộn tới id thẻ trên màn đang mở. */
    data class Scroll(val id: String) : TourStep
    /** Spotlight id thẻ. */
    data class Highlight(val id: String) : TourStep
    /** Chờ (giây). */
    data class Wait(val sec: Double) : TourStep
}
