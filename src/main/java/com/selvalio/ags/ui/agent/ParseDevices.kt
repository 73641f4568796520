/*
 * Turns a devices response body into CloudDevice values with a lenient parser that skips unknown
 * keys. Any parse or decode failure yields an empty list, including a single bad entry.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.CloudDevice
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

private val devicesJson = Json { ignoreUnknownKeys = true; isLenient = true }

/** Body `api/app/devices` = `{"devices":[…]}` → danh sách máy; body hỏng hoặc thiếu `devices` → rỗng. */
fun parseDevices(body: String): List<CloudDevice> = runCatching {
    val arr = devicesJson.parseToJsonElement(body).jsonObject["devices"]?.jsonArray ?: return emptyList()
    arr.map { devicesJson.decodeFromJsonElement(CloudDevice.serializer(), it) }
}.getOrDefault(emptyList())
