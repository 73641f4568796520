package com.selvalio.ags.ui.view

import java.io.File

// Đọc text noi dùng UTF-8 mac dinh. null = không đọc dc.
internal fun readFileTextOrNull(path: String): String? = runCatching { File(path).readText() }.getOrNull()
