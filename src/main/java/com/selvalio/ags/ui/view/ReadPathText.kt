package com.selvalio.ags.ui.view

import java.io.File

// Đọc file trên máy theo đường dẫn; lỗi → null.
private suspend fun readPathText(path: String): String? = try {
    // Any Throwable, not only I/O errors, becomes null here.
    File(path).readText()
} catch (e: Throwable) {
    null
}
