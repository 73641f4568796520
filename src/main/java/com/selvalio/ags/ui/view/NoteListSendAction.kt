/*
 * Binds one note to a send callback; invoking it sends the note's plain text.
 */
package com.selvalio.ags.ui.view

import com.selvalio.ags.net.QNoteFull

private class NoteListSendAction(
    private val onSend: (String) -> Unit,
    private val n: QNoteFull) : () -> Unit {
    override fun invoke() {
        onSend(n.plainText)
    }
}
