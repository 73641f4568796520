/*
 * Maps an index to key(items[index]); out-of-range indices throw.
 */
package com.selvalio.ags.ui.xom

private class XomItemKeyLambda(val key: (Any?) -> Any, val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
