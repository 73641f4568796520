package com.selvalio.ags.ui.xom

// Loại nội dung mặc định cho items: luôn null.
private object XomNoContentType : (Any?) -> Nothing? { override fun invoke(it: Any?) = null }
