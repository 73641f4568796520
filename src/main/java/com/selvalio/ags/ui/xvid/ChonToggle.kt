/*
 * Toggles one item's id in a shared selection list when invoked as a click handler.
 */
package com.selvalio.ags.ui.xvid

import androidx.compose.runtime.MutableState

internal class ChonToggle(
    private val chonRoi: Boolean,
    private val item: AgsvKQTim,
    private val conCho: Int,
    private val chon: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        chon.value = if (chonRoi) {
            chon.value - item.id
        } else if (chon.value.size < minOf(20, conCho)) {
            chon.value + item.id
        } else {
            chon.value
        }
    }
}
