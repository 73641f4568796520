package com.selvalio.ags.data

import kotlinx.serialization.Serializable

/** Thiết bị cloud. `display` được ưu tiên khi hiển thị. */
@Serializable
data class CloudDevice(
    val id: String,
    val name: String? = null,
    val hostname: String? = null,
    val online: Boolean = false,
    val display: String? = null,
    val os: String? = null,
    val endpoints: List<DeviceEndpoint>? = null,
    val addrUpdatedAt: Double? = null,
    /** Bản agent đang chạy. */
    val agentVersion: String? = null
) {
    /** Tên để hiển thị — ưu tiên `display` rồi `name` rồi `id`. */
    val title: String get() = display?.trim()?.takeIf { it.isNotEmpty() }
        ?: name?.trim()?.takeIf { it.isNotEmpty() }
        ?: id
}
