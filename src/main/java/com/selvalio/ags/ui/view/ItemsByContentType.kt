package com.selvalio.ags.ui.view

// Chuyển `contentType` theo phần tử thành hàm theo chỉ số cho `LazyListScope.items`.
private class ItemsByContentType(inner: (Any?) -> Any?, items: List<Any?>) : (Int) -> Any? {
    private val contentType = inner
    private val items = items
    /**
     * idx must be a valid index into items, or this throws.
     */
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
