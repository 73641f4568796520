/*
 * Binds one note to a copy callback; invoking it passes the note's plain text.
 */
package com.selvalio.ags.ui.view

import com.selvalio.ags.net.QNoteFull

private class NoteListCopyAction(
    private val onCopy: (String) -> Unit,
    private val n: QNoteFull) : () -> Unit {
    override fun invoke() {
        onCopy(n.plainText)
    }
}
