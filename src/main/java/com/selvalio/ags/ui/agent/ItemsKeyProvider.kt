/*
 * Turns a per-item key lambda into a lookup by index; an out-of-range index throws.
 */
package com.selvalio.ags.ui.agent

internal class ItemsKeyProvider(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(value: Int): Any? { return key.invoke(items[value]) }
}
