/*
 * Turns a list index into the key computed for the item at that index.
 */
package com.selvalio.ags.ui.speak

internal class LaiXeItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
