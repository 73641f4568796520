package com.selvalio.ags.chat

import android.content.Intent
import android.net.Uri

/** Mở [url] bằng ứng dụng ngoài; trả false nếu không mở được. */
internal suspend fun ConvStream.openUrl(url: String): Boolean {
    return try {
        appContext.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    } catch (_: Throwable) {
        false
    }
}
