/*
 * Turns a per-item content-type lambda into a lookup by index into a fixed list.
 */
package com.selvalio.ags.ui.agent

internal class ItemsContentTypeProvider(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(value: Int): Any? { return contentType.invoke(items[value]) }
}
