package com.selvalio.ags.net

import com.selvalio.ags.data.PinLogic
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** Bọc lệnh sửa settings: đọc blob → [mutate] sửa → ghi lại bằng PUT; giữ raw code/body để
 *  [PinLogic.suaSettings] xử lý kết quả. */
internal fun HostClient.updateSettings(mutate: (JSONObject) -> Unit): JSONObject = runBlocking {
    PinLogic.suaSettings(
        { settingsBlob() },
        { body ->
            val (code, text) = requestRaw("PUT", "api/settings", body.toString())
            PinLogic.PutResult(code, runCatching { JSONObject(text) }.getOrNull())
        },
        mutate
    )
}
