package com.selvalio.ags.ui.agent

/** Opens the menu of the given machine row by passing its id to [setMenu]. */
internal class RowMenuAction(
    private val setMenu: (String) -> Unit,
    private val mr: MRow,
) : () -> Unit {
    /**
     * Reads mr.id when invoked, not when the action is built.
     */
    override fun invoke() {
        setMenu(mr.id)
    }
}
