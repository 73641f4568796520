package com.selvalio.ags.ui.view

import com.selvalio.ags.net.QNoteFull

internal class NoteListDeleteAction(
    private val n: QNoteFull,
    private val onDelete: (QNoteFull) -> Unit,
) : () -> Unit {
    /**
     * Binds this row's note so the action can be invoked without arguments. Goes through
     * startDelete, the same path as the dropdown's delete item.
     */
    override fun invoke() = startDelete(onDelete, n)
}
