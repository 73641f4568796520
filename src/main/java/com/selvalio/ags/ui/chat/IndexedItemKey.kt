package com.selvalio.ags.ui.chat

// Khóa của phần tử tại vị trí cho trước trong items.
private class IndexedItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? { return key(items[index]) } }
