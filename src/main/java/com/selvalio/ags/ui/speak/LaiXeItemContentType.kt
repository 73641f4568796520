/*
 * Turns a list index into the content type of the item at that index.
 */
package com.selvalio.ags.ui.speak

internal class LaiXeItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
