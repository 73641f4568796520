/*
 * Turns a per-item content-type function into an index-based lookup over a fixed items list.
 */
package com.selvalio.ags.ui.agent

private class TreeProjectItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        it: Int,
    ): Any? = contentType(items[it])
}
