package com.selvalio.ags.data

import java.net.URI
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Một "máy AGS" mà app có thể kết nối tới.
 *
 * Các loại kết nối:
 *  - [Kind.gate]  — cổng mật khẩu; là loại được đoán cho host public không kèm cổng.
 *  - [Kind.cloud] — AGS Cloud mặc định.
 *  - [Kind.direct]— kết nối thẳng (LAN / Tailscale).
 *
 * [url] KHÔNG tự thêm `/api/...` hay `/app/...`.
 */
@Serializable
data class AgentServer(
    /** Định danh ổn định của máy. */
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    /** Base URL, scheme://host[:port], không cuối "/". Vd: "https://ags.cloud.example". */
    val url: String,
    val kind: Kind = Kind.cloud,
) {
    enum class Kind(val label: String) {
        cloud("Cloud (Sao Mai)"),
        gate("Cổng mật khẩu"),
        direct("Trực tiếp (Tailscale / mạng nội bộ)"),
    }

    companion object {
        /** Máy Cloud mặc định. */
        fun defaultCloud() = AgentServer(
            id = "cloud-default",
            name = "AGS Cloud",
            url = "https://ags.cloud.example",
            kind = Kind.cloud,
        )

        /**
         * Chuẩn hoá URL người dùng nhập (tháo "/" hoặc "?" cuối, tự thêm https:// nếu thiếu scheme —
         * trừ khi là host LAN/private thì http://). Trả null nếu không phải URL dùng được.
         */
        fun normalizeUrl(input: String): String? {
            // Strips any trailing mix of '/' and '?', e.g. "host/?/" gives "host".
            var u = input.trim().trimEnd('/', '?')
            if (u.isEmpty()) return null
            if (!u.startsWith("http://", ignoreCase = true) && !u.startsWith("https://", ignoreCase = true)) {
                val hostish = u.substringBefore('/').substringBefore(':')
                u = (if (looksLocal(hostish)) "http://" else "https://") + u
            }
            // URI throws on bad syntax (caught as false) and leaves host null when none can be
            // parsed, so such input gives null.
            val ok = runCatching { URI(u).host != null }.getOrDefault(false)
            return if (ok) u else null
        }

        /** host là IP thô, đuôi .local hoặc không có dấu chấm (LAN/loopback) → mặc định http. */
        fun looksLocal(host: String): Boolean {
            val h = host.lowercase()
            // A host with no dot, such as "localhost" or "nas", counts as local.
            return looksIp(h) || h.endsWith(".local") || !h.contains('.')
        }

        /** Đoán loại kết nối từ URL (dùng khi người dùng chọn loại tự động). */
        fun guessKind(url: String): Kind {
            val h = url.trim().lowercase().removePrefix("https://").removePrefix("http://")
                .substringBefore('/')
            val hostPart = h.substringBefore(':')
            return when {
                hostPart == "ags.cloud.example" -> Kind.cloud
                // IP / .local / domain tailscale (.ts.net) / có cổng → direct
                looksLocal(hostPart) || hostPart.endsWith(".ts.net") || h.contains(':') -> Kind.direct
                else -> Kind.gate
            }
        }

        private fun looksIp(h: String): Boolean {
            val parts = h.split('.')
            return parts.size == 4 && parts.all { it.toIntOrNull() != null }
        }
    }

    /** Rút gọn hiển thị: bỏ scheme + path, chỉ giữ host(:port). */
    val hostPort: String
        get() = runCatching {
            val u = URI(url)
            // URI.port is -1 when no port is given, so only the host is shown. If the host is
            // null, or the URI throws, the raw url is shown instead.
            if (u.port > 0) "${u.host}:${u.port}" else u.host
        }.getOrNull() ?: url
}
