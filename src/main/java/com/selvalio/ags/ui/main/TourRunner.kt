package com.selvalio.ags.ui.main

import androidx.compose.ui.geometry.Rect
import com.selvalio.ags.ui.tour.TourEngine
import kotlinx.coroutines.delay

/** Chạy các chế độ tour (pressTab/highlight) hoặc chỉ dẫn Sức khoẻ khi forceTour. */
suspend fun runTour(tourShot: String?, forceTour: Boolean) {
    when (tourShot) {
        "pressTab" -> {                               // tour bấm tab Cá nhân
            delay(800)
            var id = "tab.canhan"
            var r = TourEngine.anchorFrames[id]
            if (r == null) {                           // chưa có anchor của tab: qua tab Cá nhân + chờ dòng cài đặt
                TourEngine.tab = 1
                delay(700)
                id = "canhan.settings"
                // Polls up to 40 times at 100 ms, about 4 s, for the settings-row anchor after
                // switching to tab 1.
                for (i in 0..39) {
                    r = TourEngine.anchorFrames[id]
                    if (r != null) break
                    delay(100)
                }
            }
            // If no anchor turns up, the tour ends without showing the finger hint.
            if (r == null) return
            TourEngine.pressed = id
            TourEngine.fingerRect = r                  // hint ngón tay để chạm
            delay(3500)
            // Both values are cleared after 3.5 s so the hint does not stay on screen.
            TourEngine.pressed = null
            TourEngine.fingerRect = null
        }
        "highlight" -> {                               // tour tính năng: làm sáng dòng Sức khoẻ trong cài đặt
            delay(400)
            TourEngine.tab = 1                         // qua tab Cá nhân
            delay(500)
            TourEngine.open = "settings"
            delay(1000)
            TourEngine.scroll = "cfg.health"           // tự cuộn tới dòng
            delay(600)
            var or: Rect? = null
            for (i in 0..39) {
                or = TourEngine.anchorFrames["cfg.health"]
                // A frame counts only once its top is past 60f; earlier frames keep the loop
                // polling, for about 4 s at most.
                if (or != null && or.top > 60f) break
                delay(100)
            }
            // Returning here leaves tab, open and scroll as they were set above.
            val r = or ?: return
            TourEngine.highlighted = "cfg.health"
            TourEngine.fingerRect = r
            delay(4000)
            TourEngine.highlighted = null
            TourEngine.fingerRect = null
            TourEngine.scroll = null
        }
        else -> {
            // forceTour: chờ shell ổn định rồi hiện chỉ dẫn Sức khoẻ.
            if (forceTour) {
                delay(800)
                TourEngine.showHealthSetting()
            }
        }
    }
}
