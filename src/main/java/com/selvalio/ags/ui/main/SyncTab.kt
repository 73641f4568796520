package com.selvalio.ags.ui.main

import androidx.compose.runtime.MutableIntState

import com.selvalio.ags.ui.tour.TourEngine

/** Keep the rendered tab on the tour's current step. */
private suspend fun syncTab(tab: MutableIntState) {
    // A null tour tab leaves the shown tab as it is.
    TourEngine.tab?.let { tab.intValue = it }
}
