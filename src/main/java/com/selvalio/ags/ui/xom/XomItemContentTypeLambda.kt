/*
 * Maps an index to contentType(items[index]); out-of-range indices throw.
 */
package com.selvalio.ags.ui.xom

private class XomItemContentTypeLambda(val contentType: (Any?) -> Any?, val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
