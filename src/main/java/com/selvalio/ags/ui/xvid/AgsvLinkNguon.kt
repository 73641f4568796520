package com.selvalio.ags.ui.xvid

import java.net.URI
import java.util.Locale

/** Kiểm-tra-trước link nguồn do người dùng dán vào: chỉ nhận YouTube/TikTok. */
object AgsvLinkNguon {
    /**
     * Cổng an toàn: https, không user-info, cổng mặc định, máy chủ = youtu.be hoặc youtube.com / tiktok.com
     * và tên miền con của chúng — `youtube.com.evil.com` bị loại (không kết thúc bằng `.youtube.com`).
     */
    fun hopLe(raw: String): Boolean {
        val s = raw.trim()
        // Counts code points, so a surrogate pair counts once; anything over 500 is rejected
        // before URI parsing.
        if (s.isEmpty() || s.codePointCount(0, s.length) > 500) return false  // đếm theo ký tự Unicode
        // Rejects control characters, spaces and quote, backslash, backtick and dollar characters,
        // because the link is later placed inside single quotes in a command string.
        if (s.any { it.code < 0x20 || it.code == 0x7F || it in " \\'\"`$" }) return false
        val u = runCatching { URI(s) }.getOrNull() ?: return false
        if (u.scheme != "https" || u.rawUserInfo != null) return false
        // A port of -1 means none was given; otherwise only the default https port 443 passes.
        if (u.port != -1 && u.port != 443) return false
        val h = (u.host ?: return false).lowercase(Locale.ROOT)
        // The leading dot in the suffix check means a host like "notyoutube.com" fails.
        return h == "youtu.be" || h == "youtube.com" || h.endsWith(".youtube.com")
            || h == "tiktok.com" || h.endsWith(".tiktok.com")
    }

    /**
     * Lời nhắn cho 1 link: chỉ dẫn chạy `nguon add-url` (nhạc nền, hoặc video nối vào timeline,
     * tuỳ chọn sau cảnh [sau]).
     */
    fun loiNhan(pid: String, link: String, nhac: Boolean, sau: Int?): String {
        val l = link.trim()
        if (nhac) {
            return "Tải NHẠC từ link này làm nhạc nền của video: chạy `ags xvid -project:$pid nguon add-url '$l' --loai nhac` rồi `ags xvid -project:$pid music set <sha vừa in>`. Người dùng xác nhận đã đọc lưu ý bản quyền."
        }
        // Empty when sau is null, so no after: argument is added.
        val a = sau?.let { " after:$it" } ?: ""
        return "Tải VIDEO từ link này và nối thành cảnh mới: chạy `ags xvid -project:$pid nguon add-url '$l' --loai video --timeline$a`. Người dùng xác nhận đã đọc lưu ý bản quyền."
    }

    /** Lưu ý bản quyền hiển thị cho người dùng. */
    const val BAN_QUYEN = "Bản quyền: chỉ dùng video/nhạc của bạn hoặc được phép sử dụng. Bạn tự chịu trách nhiệm về nội dung tải từ link."
}
