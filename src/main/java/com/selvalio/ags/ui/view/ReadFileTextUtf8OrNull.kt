package com.selvalio.ags.ui.view

import java.io.File

// noi dùng UTF-8; null = không đọc dc.
internal fun readFileTextUtf8OrNull(file: File): String? = runCatching { file.readText(Charsets.UTF_8) }.getOrNull()
