package com.selvalio.ags.ui.chat

// Loại nội dung của phần tử tại vị trí cho trước trong items.
private class IndexedContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(p1: Int): Any? { return contentType(items[p1]) } }
