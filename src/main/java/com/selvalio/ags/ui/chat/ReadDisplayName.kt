package com.selvalio.ags.ui.chat

import android.content.Context
import android.net.Uri

/** Đọc tên hiển thị gốc của 1 content:// URI qua ContentResolver. Trả null khi không có
 *  Cursor hoặc không có dòng nào; Cursor luôn được đóng. */
suspend fun readDisplayName(ctx: Context, uri: Uri): String? =
    ctx.contentResolver.query(
        uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null
    )?.use {
        // Only the first row is read; column 0 is DISPLAY_NAME, the only projected column.
        if (it.moveToFirst()) it.getString(0) else null
    }
