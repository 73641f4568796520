package com.selvalio.ags.ui.chat

/** Mặc định của items{}: trả null cho mọi phần tử. */
private object MentionNullItemKey : (Any?) -> Any? {
    /**
     * A null key lets the list fall back to position-based identity.
     */
    override fun invoke(item: Any?): Any? = null
}
