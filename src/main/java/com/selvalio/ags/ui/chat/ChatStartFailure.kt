package com.selvalio.ags.ui.chat

import com.selvalio.ags.net.HostClient

/**
 * Phân loại lỗi khi bật phiên chat thất bại.
 */
object ChatStartFailure {
  /** Conv đã bị xoá: mã 404 hoặc thông điệp chứa "không tìm thấy" / "not found" / "404". */
  fun isMissing(msg: String?, code: Int = 0): Boolean {
    // A 404 code wins whatever the message says.
    if (code == 404) return true
    // A null message becomes empty, so isMissing(null, 0) is false.
    val m = msg.orEmpty().lowercase()
    // Matching is case-insensitive: "Conv Not Found" counts as missing.
    return "không tìm thấy" in m || "not found" in m || "404" in m
  }

  /**
   * Câu toast khi bật phiên thất bại vì lý do khác conv bị xoá; null nếu conv bị xoá.
   */
  fun toastOrNull(msg: String?, code: Int = 0): String? {
    if (isMissing(msg, code)) return null
    // A null or blank message falls back to "lỗi không rõ".
    return "Không bật được phiên: ${msg?.takeIf { it.isNotBlank() } ?: "lỗi không rõ"}"
  }

  /** Mã lỗi từ HostException (0 nếu lỗi không phải HostException). */
  fun codeOf(err: Throwable): Int = (err as? HostClient.HostException)?.code ?: 0
}
