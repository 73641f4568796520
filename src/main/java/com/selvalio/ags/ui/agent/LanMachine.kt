package com.selvalio.ags.ui.agent

import kotlinx.serialization.Serializable

/**
 * Một máy LAN tìm thấy: daemon trả lời được ở `host:port`.
 */
@Serializable
data class LanMachine(
    val host: String,       // IP LAN
    val port: Int,          // cổng daemon
    val name: String? = null,       // tên máy; null thì dùng host
    val os: String? = null,
    val deviceId: String? = null,
) {
    /** URL base gọi daemon, ví dụ "http://192.168.1.20:8765". */
    val baseUrl: String get() = "http://$host:$port"
    // Subtitle hiển thị — cổng 8765 chỉ hiện IP; khác thì host:port.
    val subtitle: String get() = if (port == 8765) host else "$host:$port"
}
