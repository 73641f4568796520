package com.selvalio.ags.ui.xom

// contentType mặc định của items: luôn trả null
object XomTabNullKey : (Any?) -> Nothing? {
    /**
     * Null for every item, so all rows share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
