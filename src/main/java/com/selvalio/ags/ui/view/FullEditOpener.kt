package com.selvalio.ags.ui.view

import androidx.compose.runtime.MutableState

/** Opens the full editor for the given id, titled with the field's plain label. */
internal class FullEditOpener(
    private val row: ShownFormRow,
    private val fullEditState: MutableState<Pair<String, String>?>,
) : (String) -> Unit {
    /**
     * The title uses the label's plain form rather than the raw label.
     */
    override fun invoke(id: String) { fullEditState.value = id to JsonfLogic.labelPlain(row.f.label) }
}
