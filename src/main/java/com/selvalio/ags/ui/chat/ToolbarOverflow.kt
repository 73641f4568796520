package com.selvalio.ags.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * TOOLBAR (nút "…") — vừa bề ngang thì hiện MỌI nút, TRÀN THÌ DỒN nút vào nút "…"
 * theo thứ tự [fit] `priority`.
 *
 * Pure Kotlin — KHÔNG android.jar.
 */

object ToolbarOverflow {

    /** Bề ngang nút "…" (dp). */
    const val MORE_WIDTH_DP: Float = 44f

    const val RESERVED_DP: Float = 96f

    /** BẬT/TẮT nút "…" — true = tràn thì dồn vào nút "…". */
    const val TOOLBAR_OVERFLOW_ENABLED: Boolean = true

    /** Nút hiện ([visible]) và nút dồn vào "…" ([overflow]). */
    data class Fit(val visible: List<String>, val overflow: List<String>)

    /**
     * Chia [keys] (bề ngang [widthsDp]) vào [availableDp]. Vừa (hoặc tắt [enabled]) → hiện hết.
     * Tràn → lần lượt dồn nút theo [priority] vào "…" tới khi phần còn lại + [moreDp] vừa.
     */
    fun fit(
        availableDp: Float,
        keys: List<String>,
        widthsDp: List<Float>,
        priority: List<String>,
        enabled: Boolean = true,
        moreDp: Float = MORE_WIDTH_DP,
    ): Fit {
        /**
         * Keys and widths are paired by index; unequal sizes throw IllegalArgumentException.
         */
        require(keys.size == widthsDp.size)
        /**
         * With duplicate keys the last width wins in the map, while the totals count it once per
         * occurrence.
         */
        val w = keys.zip(widthsDp).toMap()
        if (enabled) {
            val total = keys.sumOf { w.getValue(it).toDouble() }
            // Written as a negation so a NaN total is also treated as overflowing.
            if (!(total <= availableDp)) {
                val hidden = mutableListOf<String>()
                var visible = keys
                // Keys missing from priority are never hidden; if priority runs out first, the
                // result can still overflow.
                for (k in priority) {
                    if (!w.containsKey(k) || hidden.contains(k)) continue
                    hidden.add(k)
                    visible = keys.filter { !hidden.contains(it) }
                    val visibleWidth = visible.sumOf { w.getValue(it).toDouble() }
                    // The "…" width counts only once something is hidden.
                    if (visibleWidth + moreDp <= availableDp) break
                }
                return Fit(visible, hidden)
            }
        }
        return Fit(keys, emptyList())
    }

}

/**
 * Width-responsive toolbar. [fixed] is placed at the START (left); the [items]
 * that fit are packed at the END (right). When the boxes can't all fit, the
 * boxes chosen by [ToolbarOverflow.fit] (using [priority]) collapse into a
 * "More" overflow button at the end, whose menu is drawn by [moreMenu].
 * Boxes stay in the [items] order.
 *
 * Built as a [SubcomposeLayout] so every child is measured first and then
 * placed with `placeRelative(x, y)`, vertically centred in the row.
 */
@Composable
fun ToolbarOverflowRow(
    modifier: Modifier,
    fixed: @Composable () -> Unit,
    items: List<TbItem>,
    priority: List<String>,
    moreMenu: @Composable (overflow: List<String>, onDismiss: () -> Unit) -> Unit
) {
    // Item widths are measured in px but ToolbarOverflow.fit works in dp, so the density factor
    // converts between them.
    val density = LocalDensity.current.density
    SubcomposeLayout(
        modifier = modifier.height(56.dp)
    ) { constraints ->
        val maxW = constraints.maxWidth
        val h = constraints.maxHeight
        // Only the height is capped, so each child is measured at its natural width, even if that
        // is wider than the row.
        val loose = Constraints(maxHeight = h)

        // measure the fixed content at its natural width
        val fixedP = subcompose("fixed", fixed).map { it.measure(loose) }
        val fixedW = fixedP.sumOf { it.width }

        // natural width of every item box
        val itemP = items.associate { it.key to subcompose("i_${it.key}", it.content).map { m -> m.measure(loose) } }
        // Integer px divided by a float density, e.g. 126 px at density 3 gives 42 dp.
        val widthsDp = items.map { itemP.getValue(it.key).sumOf { m -> m.width } / density }
        // Can go negative on narrow rows. E.g. 1080 px at density 3 is 360 dp; a 300 px fixed part
        // (100 dp) leaves 360 - 100 - 96 = 164 dp.
        val availDp = (maxW / density) - fixedW / density - ToolbarOverflow.RESERVED_DP // 96dp kept free

        // The result's visible and overflow key lists decide which measured boxes get placed and
        // what the More menu lists.
        val fit = ToolbarOverflow.fit(availDp, items.map { it.key }, widthsDp, priority)

        // measure the More button (only when something overflowed) for its width
        val moreP = if (fit.overflow.isEmpty()) emptyList() else
            subcompose("more") { MoreButton(fit.overflow, moreMenu) }.map { it.measure(loose) }

        layout(maxW, h) {
            // fixed content at the START (left)
            var x = 0
            fixedP.forEach { p -> p.placeRelative(x, (h - p.height) / 2); x += p.width }
            // right-anchored group: visible items (+ More) packed to the TRAILING edge
            val rightW = fit.visible.sumOf { k -> itemP.getValue(k).sumOf { it.width } } + moreP.sumOf { it.width }
            // The visible items and More are right-aligned as one group, so the last one ends at
            // maxW.
            var rx = maxW - rightW
            fit.visible.forEach { k -> itemP.getValue(k).forEach { p -> p.placeRelative(rx, (h - p.height) / 2); rx += p.width } }
            moreP.forEach { p -> p.placeRelative(rx, (h - p.height) / 2); rx += p.width }
        }
    }
}

@Composable
private fun MoreButton(
    overflow: List<String>,
    menu: @Composable (overflow: List<String>, onDismiss: () -> Unit) -> Unit
) {
    var open by remember { mutableStateOf(false) }
    Box(
        Modifier
            .size(width = 44.dp, height = 34.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = 0.12f))
            .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(10.dp))
            .clickable { open = true }
            .semantics { contentDescription = "Thêm" },
        contentAlignment = Alignment.Center
    ) {
        // The icon has no description of its own because the enclosing Box already sets one.
        Icon(Icons.Default.MoreHoriz, null, tint = Color.White.copy(alpha = 0.92f))
        // The menu is in composition only while open, and its onDismiss resets the flag.
        if (open) menu(overflow) { open = false }
    }
}
