package com.selvalio.ags.ui.main

import androidx.compose.ui.graphics.Color

/** Thông số banner self-update (JVM-testable). */
object OTABannerSpec {
    /** Admin được bật sẵn (chỉ ở bản debug). */
    const val ADMIN_ID = "3056"
    val BG = Color(0xFFC62828)
    const val LABEL = "Có bản thử mới"

    const val SUCCESS = "Cài xong — mở lại app nếu chưa"
    const val STALE = "Chưa cài xong — bấm lại"
    const val STALE_AFTER_MS = 15_000L
    const val NEED_SOURCES = "Cho phép cài từ nguồn này rồi bấm lại"
    const val CANCELLED = "Đã hủy cài — bấm lại để thử"
    const val SIG_MISMATCH = "Khác chữ ký — gỡ app cũ rồi cài lại"
    const val DOWNLOADING = "Đang tải…"
    const val OPENED = "Đã mở trình cài — hoàn tất rồi mở lại app"

    /** Hiện banner khi đủ điều kiện, có bản mới hơn bản hiện tại và bản đó chưa bị ẩn. */
    fun visible(eligible: Boolean, latest: Int, current: Int, dismissed: Int) =
        eligible && latest > current && latest != dismissed

    /** Chỉ ở bản debug: cho admin hoặc khi ép mock. */
    fun eligible(debug: Boolean, userId: String?, forceMock: Boolean) =
        debug && (forceMock || userId == ADMIN_ID)

    /** Nhãn chờ. Suffix mặc định "— bấm để cài". */
    fun label(versionName: String?, versionCode: Int, suffix: String = " — bấm để cài"): String =
        (if (!versionName.isNullOrBlank()) "$LABEL — $versionName ($versionCode)" else "$LABEL — $versionCode") + suffix

    /** Nhãn đang tải: có total thì %, không thì MB — tránh "0.0 MB". */
    fun downloadLabel(done: Long, total: Long?): String = when {
        // The percentage is capped at 99. For example, 512 of 1024 bytes shows 50%, and done ≥
        // total still shows 99%.
        total != null && total > 0L -> "$DOWNLOADING ${(100 * done / total).toInt().coerceIn(0, 99)}%"
        // Without a usable total, MB shows only from 0.1 MB (104,858 bytes). For example,
        // 1,572,864 bytes shows "1.5 MB".
        done / (1024.0 * 1024.0) >= 0.1 -> "$DOWNLOADING ${"%.1f".format(done / 1048576.0)} MB"
        else -> DOWNLOADING
    }

    /** Chuỗi "Không mở được sheet cài: <reason>" khi reason khác blank, ngược lại chỉ prefix. */
    fun sheetFail(reason: String?): String = "Không mở được sheet cài" + (reason?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: "")

    /** Cho phép bấm, trừ khi đã mở trình cài, đã cài xong hoặc đang tải. */
    fun tapEnabled(status: String?): Boolean = when (status) {
        // These are the retry states, so the banner stays tappable.
        null, STALE, NEED_SOURCES, CANCELLED, SIG_MISMATCH -> true
        // Any other status is tappable unless it starts with DOWNLOADING. Sheet-failure messages
        // stay tappable.
        OPENED, SUCCESS -> false
        else -> status.startsWith("Không mở được sheet") || !status.startsWith(DOWNLOADING)
    }
}
