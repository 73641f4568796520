/*
 * Waits 700 ms, runs onDismiss, then calls TourEngine.showHealthSetting, in that order.
 */
package com.selvalio.ags.ui.wellness

import com.selvalio.ags.ui.tour.TourEngine

import kotlinx.coroutines.delay

internal suspend fun dismissAfterDelay(onDismiss: () -> Unit) {
    delay(700)
    onDismiss()
    TourEngine.showHealthSetting()
}
