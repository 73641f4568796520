package com.selvalio.ags.ui.view

// Default content type of list items: none.
object NoteContentTypeDefault : (Any?) -> Any? {
    /**
     * Null puts every item in one shared, mutually compatible content type.
     */
    override fun invoke(item: Any?): Any? = null
}
