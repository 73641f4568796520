package com.selvalio.ags.ui.chat

import android.content.Context
import android.net.Uri

/** Tên hiển thị của một attachment từ OpenableColumns.DISPLAY_NAME. */
internal fun attachDisplayName(ctx: Context, uri: Uri): String? =
  ctx.contentResolver.query(
    uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null
  )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
