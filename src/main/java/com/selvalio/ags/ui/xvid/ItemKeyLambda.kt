package com.selvalio.ags.ui.xvid

// Default content type for lazy list items: none.
object ItemKeyLambda : (Any?) -> Any? {
    /**
     * Gives null for every item, so all items share one type.
     */
    override fun invoke(item: Any?): Any? = null
}
