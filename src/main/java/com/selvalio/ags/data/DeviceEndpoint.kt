package com.selvalio.ags.data

import kotlinx.serialization.Serializable

/** Một địa chỉ máy tự báo lên cloud (LAN, Tailscale…), vd `http://192.168.1.5:8080`. */
@Serializable
data class DeviceEndpoint(val url: String)
