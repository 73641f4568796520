/*
 * Binds one note to an edit callback; invoking it passes that note along.
 */
package com.selvalio.ags.ui.view

import com.selvalio.ags.net.QNoteFull

private class NoteListEditAction(
    private val onEdit: (QNoteFull) -> Unit,
    private val n: QNoteFull) : () -> Unit {
    override fun invoke() {
        onEdit(n)
    }
}
