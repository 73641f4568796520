package com.selvalio.ags.ui.tour

/** Kịch bản tour tĩnh (chỉ có 1 bài). */
object TourScript {
    /** Tour dẫn tới mục cài đặt sức khỏe (cfg.health). */
    val healthSetting: List<TourStep> = listOf(
        TourStep.Wait(0.9),
        TourStep.PressTab("tab.canhan"), TourStep.Tab(1), TourStep.Wait(1.0),
        TourStep.Press("canhan.settings"),
        TourStep.Open("settings"), TourStep.Wait(1.0),
        TourStep.Scroll("cfg.health"), TourStep.Highlight("cfg.health"),
    )
}
