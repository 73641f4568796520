/*
 * Opens the dropdown by setting menu to true, but only when left is null.
 */
package com.selvalio.ags.ui.view

import androidx.compose.runtime.MutableState

internal class NoteListMenuAction(
    private val left: Int?,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (left == null) { menu.value = true }
    }
}
