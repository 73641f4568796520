package com.selvalio.ags.ui.view

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Marks the row's field as touched. */
internal class TouchedAction(
    private val row: ShownFormRow,
    private val undo: SnapshotStateMap<String, UndoState>,
) : () -> Unit {
    /**
     * Only the undo map and the row's field reach touched.
     */
    override fun invoke() = touched(undo, row.f)
}
