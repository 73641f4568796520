/*
 * Binds one note to a pin callback; invoking it passes that note along.
 */
package com.selvalio.ags.ui.view

import com.selvalio.ags.net.QNoteFull

private class NoteListPinAction (
    private val onPin: (QNoteFull) -> Unit,
    private val n: QNoteFull) : () -> Unit {
    override fun invoke() {
        onPin(n)
    }
}
