/*
 * Encodes a command batch as the JSON body sent to the cloud, and turns an HTTP status plus
 * response body into an AgsvGuiKQ result. The two functions share no state: than builds the
 * outgoing body, and ketQua decides whether the batch succeeded, was rejected, or should be
 * retried.
 */
package com.selvalio.ags.ui.xvid

import org.json.JSONException
import org.json.JSONObject

/**
 * Mã hoá thân gửi lệnh lên cloud và phân loại kết quả trả về.
 * Thân `{batch_id, cmds:[{cmd_id,verb,element,args}], manifest}` — `manifest` chỉ có khi không rỗng.
 */
object AgsvLenhHTTP {

    @Throws(JSONException::class)
    fun than(b: AgsvLenhBatch): String = JSONObject()
        .put("batch_id", b.batchId)
        .put("cmds", J.arr(b.lenh.map {
            JSONObject().put("cmd_id", it.cmdId).put("verb", it.verb)
                .put("element", it.element).put("args", J.arr(it.args))
        }))
        .apply {
            // The manifest key is left out entirely when the list is empty.
            if (b.manifest.isNotEmpty()) put("manifest", J.arr(b.manifest.map { it.json() }))
        }.toString()

    fun ketQua(status: Int, body: String): AgsvGuiKQ {
        // A body that is empty or not valid JSON becomes an empty object, so every field below
        // reads as missing instead of throwing.
        val j = runCatching { JSONObject(body) }.getOrNull() ?: JSONObject()
        val loi = j.opt("error") as? String ?: ""
        return when (status) {
            // Missing or non-numeric revisions become 0, and any non-string kq becomes "".
            200 -> AgsvGuiKQ.Ok(
                (j.opt("rev_dau") as? Number)?.toLong() ?: 0L,
                (j.opt("rev_cuoi") as? Number)?.toLong() ?: 0L,
                J.ds(j.opt("ket_qua")).map { it.opt("kq") as? String ?: "" })
            400, 404, 413, 422 -> {
                val idx = (j.opt("idx") as? Number)?.toInt()
                when {
                    // The cloud's idx is zero-based, so idx 2 is reported as command 3.
                    status == 422 && idx != null ->
                        AgsvGuiKQ.TuChoi("lệnh ${idx + 1}: $loi")  // đánh số từ 1
                    // A 404 ignores the cloud's error text.
                    status == 404 -> AgsvGuiKQ.TuChoi("dự án không còn trên cloud")
                    else -> AgsvGuiKQ.TuChoi(loi.ifEmpty { "cloud từ chối ($status)" })
                }
            }
            401 -> AgsvGuiKQ.ChuaDangNhap
            // Only a literal boolean true means an upgrade is needed; anything else is a
            // rejection.
            409 -> if (j.opt("nang_cap") == true) AgsvGuiKQ.NangCap
                   else AgsvGuiKQ.TuChoi(loi.ifEmpty { "cmd_id trùng ở batch khác" })
            else -> AgsvGuiKQ.ThuLai    // mọi mã khác: giữ batch, thử lại
        }
    }
}
