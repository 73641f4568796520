/*
 * Turns an item-based key function into one taking a list index.
 */
package com.selvalio.ags.ui.agent

private class CreateSheetDialogItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
