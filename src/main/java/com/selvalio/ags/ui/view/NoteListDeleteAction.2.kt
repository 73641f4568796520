package com.selvalio.ags.ui.view

import com.selvalio.ags.net.QNoteFull

/**
 * Goes through startDelete, the same path as the dropdown's delete item.
 */
private class NoteListDeleteAction(
    private val n: QNoteFull,
    private val onDelete: (QNoteFull) -> Unit) : () -> Unit {
    override fun invoke() {
        startDelete(onDelete, n)
    }
}
