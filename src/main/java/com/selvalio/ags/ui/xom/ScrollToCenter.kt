/*
 * Animates horizontal scrolling so that the middle of the selected tab lands in the middle of the
 * visible width.
 */
package com.selvalio.ags.ui.xom

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToCenter(
    selected: Int, sc: ScrollState, avail: Int, xs: MutableState<IntArray>
) {
    // Both edges of the tab are needed, so this returns early while xs is still too short.
    if (selected + 1 >= xs.value.size) return
    val left = xs.value[selected]
    val right = xs.value[selected + 1]
    // For example, edges 300 and 420 with avail 200 give 360 − 100 = 260, which is then clamped to
    // the scroll range.
    val target = ((left + right) / 2 - avail / 2).coerceIn(0, sc.maxValue)
    sc.animateScrollTo(target)
}
