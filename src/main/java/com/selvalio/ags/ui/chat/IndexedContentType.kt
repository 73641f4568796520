package com.selvalio.ags.ui.chat

// Loại nội dung của phần tử tại vị trí cho trước trong items.
private class IndexedContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? { return contentType(items[index]) } }
