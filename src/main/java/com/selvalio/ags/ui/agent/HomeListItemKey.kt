package com.selvalio.ags.ui.agent

/** Key of the item at `index`, computed by the list's key function. */
class HomeListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * index must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
