/*
 * Turns a per-item key function into an index-based lookup; out-of-range indexes throw.
 */
package com.selvalio.ags.ui.agent

private class TreeProjectItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        it: Int,
    ): Any? = key(items[it])
}
