package com.selvalio.ags.ui.chat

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
