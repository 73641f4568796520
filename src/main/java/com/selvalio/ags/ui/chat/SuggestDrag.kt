/*
 * Holds Compose-observable drag flags and maps a pointer position to a drop zone.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.min

class SuggestDrag {
    var dragging by mutableStateOf(false)
    var zone by mutableStateOf(SuggestZone.None)
    var canEdit by mutableStateOf(false)
    companion object {
        const val TOP_ROW_DP = 180f
        // The top row is 180 dp, capped at a quarter of the height. At density 2.5 and h = 2000,
        // that gives min(450, 500) = 450.
        fun topRowPx(h: Float, density: Float): Float = min(TOP_ROW_DP * density, h / 4f)
        // Top row: left half Note, right half Cancel. Lower half: left two-thirds Attach, last
        // third Edit only when canEdit. The middle band is None.
        fun zoneAt(x: Float, y: Float, w: Float, h: Float, topRow: Float, canEdit: Boolean): SuggestZone =
            if (y < topRow) (if (x < w / 2f) SuggestZone.Note else SuggestZone.Cancel)
            else if (y > h / 2f) (if (x < 2f * w / 3f) SuggestZone.Attach else if (canEdit) SuggestZone.Edit else SuggestZone.None)
            else SuggestZone.None
    }
}
