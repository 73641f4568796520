package com.selvalio.ags.ui.xvid

import org.json.JSONObject

/**
 * Đích máy chủ: gửi lô lệnh lên API ops của dự án qua [AgsvGoiHttp].
 */
class AgsvVanChuyenCloud(
    val pid: String,
    private val http: AgsvGoiHttp
) : AgsvLenhVanChuyen {

    /** POST api/app/xvid/projects/{pid}/ops; không có phản hồi → ThuLai. */
    override suspend fun gui(b: AgsvLenhBatch): AgsvGuiKQ {
        // A null result from goi means no response came back, so the batch is returned as ThuLai
        // without being parsed.
        val (code, raw) = http.goi("POST", "api/app/xvid/projects/$pid/ops", null, JSONObject(AgsvLenhHTTP.than(b)))
            ?: return AgsvGuiKQ.ThuLai
        return AgsvLenhHTTP.ketQua(code, raw.toString())
    }
}
