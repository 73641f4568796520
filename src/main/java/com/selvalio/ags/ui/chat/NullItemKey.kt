package com.selvalio.ags.ui.chat

// Mặc định trả null cho mọi phần tử.
private object NullItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? { return null } }
