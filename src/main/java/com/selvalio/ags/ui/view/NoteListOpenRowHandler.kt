/*
 * Records which row id is open in shared state; passing null clears it.
 */
package com.selvalio.ags.ui.view

import androidx.compose.runtime.MutableState

internal class NoteListOpenRowHandler(
    private val openRow: MutableState<Long?>,
) : (Long?) -> Unit {
    override fun invoke(id: Long?) {
        openRow.value = id
    }
}
