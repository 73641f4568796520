package com.selvalio.ags.ui.view

// Chuyển `key` theo phần tử thành hàm theo chỉ số cho `LazyListScope.items`.
private class ItemsByKey(inner: (Any?) -> Any?, items: List<Any?>) : (Int) -> Any? {
    private val key = inner
    private val items = items
    /**
     * idx must be a valid index into items, or this throws.
     */
    override fun invoke(idx: Int): Any? = key(items[idx])
}
