/*
 * Callback that hands a fixed ViewItem and the left-panel visibility state to
 * fileViewerScreenSelectTab when invoked.
 */
package com.selvalio.ags.ui.view

import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.ViewItem

private class ViewItemSelectAction(
    private val tab: ViewItem,
    private val showLeft: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        fileViewerScreenSelectTab(showLeft, tab)
    }
}
