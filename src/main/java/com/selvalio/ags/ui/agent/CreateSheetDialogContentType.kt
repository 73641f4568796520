/*
 * Turns an item-based content-type function into one taking a list index.
 */
package com.selvalio.ags.ui.agent

private class CreateSheetDialogContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
