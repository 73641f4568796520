/*
 * No-argument callback that selects a tab row's tab through fileViewerScreenSelectTab; the row
 * must be a LeftRow.Tab.
 */
package com.selvalio.ags.ui.view

import androidx.compose.runtime.MutableState

internal class LeftTabSelectAction(
    private val row: LeftRow,
    private val showLeft: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        fileViewerScreenSelectTab(showLeft, (row as LeftRow.Tab).tab)
    }
}
