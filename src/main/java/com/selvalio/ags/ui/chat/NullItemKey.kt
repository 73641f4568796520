package com.selvalio.ags.ui.chat

// Mặc định trả null cho mọi phần tử.
private object NullItemKey : (Any?) -> Any? { override fun invoke(p1: Any?): Any? { return null } }
