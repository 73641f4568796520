/*
 * Turns a per-item content-type function into one that takes a list index.
 */
package com.selvalio.ags.ui.agent

/** 同 [HomeListItemKey] のcontentType 版。 */
class HomeListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
