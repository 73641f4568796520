/*
 * Lays out a row of tabs either at equal widths or, when they would not all fit, at each tab's max
 * intrinsic width, with every tab capped at 66 dp high. The tab edges are published through xs,
 * which scrollToCenter reads to center a selected tab.
 */
package com.selvalio.ags.ui.xom

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/** Vừa: chia đều tab. Quá: tab giữ chiều rộng tự nhiên; mép các tab được ghi vào [xs]. */
internal class EqualOrScrollMeasurePolicy(
    private val avail: Int,
    private val xs: MutableState<IntArray>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>, constraints: Constraints,
    ): MeasureResult {
        val inner = avail - 8.dp.roundToPx()
        val needMax = measurables.maxOf { it.maxIntrinsicWidth(constraints.maxHeight) }
        // For example, with 3 tabs, a widest of 100 px and inner 360, 300 ≤ 360 gives 120 each; a
        // widest of 130 gives 390 > 360, so natural widths are used.
        val equal = if (measurables.size * needMax <= inner) inner / measurables.size else null
        val placeables = measurables.map { m ->
            val w = equal ?: m.maxIntrinsicWidth(constraints.maxHeight)
            m.measure(Constraints.fixed(w, constraints.maxHeight.coerceAtMost(66.dp.roundToPx())))
        }
        // The array holds size+1 entries: starts[i] and starts[i+1] are the left and right edges
        // of tab i, and the last entry is the total width.
        val starts = IntArray(placeables.size + 1)
        placeables.forEachIndexed { i, p -> starts[i + 1] = starts[i] + p.width }
        // A new array is never equal by reference, so the content check keeps readers of xs from
        // being notified when the edges are unchanged.
        if (!starts.contentEquals(xs.value)) xs.value = starts
        val total = starts.last()
        val h = placeables.maxOf { it.height }
        return layout(total, h) { placeables.forEachIndexed { i, p -> p.place(starts[i], 0) } }
    }
}
