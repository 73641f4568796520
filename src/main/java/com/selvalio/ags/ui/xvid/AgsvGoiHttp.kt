package com.selvalio.ags.ui.xvid

import org.json.JSONObject

/** Lời gọi HTTP trả về mã trạng thái và body JSON. */
interface AgsvGoiHttp {
    /** Trả (HTTP status, body JSON); null khi không có phản hồi. */
    suspend fun goi(
        method: String, path: String, ifMatch: Long? = null, body: JSONObject? = null
    ): Pair<Int, JSONObject>?
}
