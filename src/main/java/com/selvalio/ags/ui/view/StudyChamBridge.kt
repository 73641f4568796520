package com.selvalio.ags.ui.view

import org.json.JSONArray
import org.json.JSONObject

const val AGS_STUDY_V: Int = 2

const val STUDY_CHAM_PATH = "api/study/cham"

/** id hợp lệ: đúng 32 ký tự hex. */
fun studyIDHex(s: String): Boolean = s.length == 32 && s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

/** Lọc body gửi chấm: chỉ giữ các trường hợp lệ, body sai thì trả `Bo`. */
fun studyChamQuyet(body: Any?): StudyChamQuyet {
    val m: JSONObject = when (body) {
        is JSONObject -> body
        is Map<*, *> -> JSONObject(body)
        is String -> runCatching { JSONObject(body) }.getOrNull() ?: return StudyChamQuyet.Bo
        else -> return StudyChamQuyet.Bo
    }
    // Routing keys reject the whole body rather than being stripped out.
    if (m.has("url") || m.has("path") || m.has("method")) return StudyChamQuyet.Bo // Body có url/path/method thì từ chối
    val id = m.optString("id", "")
    if (!studyIDHex(id)) return StudyChamQuyet.Bo
    // The output is built fresh from whitelisted keys, so unknown keys are dropped silently.
    val out = JSONObject().put("id", id)
    var viec = "cham"
    if (m.has("viec") && !m.isNull("viec")) {
        val v = m.optString("viec", "")
        if (v !in listOf("cham", "cau", "luu", "doc")) return StudyChamQuyet.Bo // Viec sai là lỗi
        viec = v; out.put("viec", v)
    }
    val tra = mangJSON(m.opt("tra_loi"))
    if (tra != null) out.put("tra_loi", tra)
    else if (viec != "doc") return StudyChamQuyet.Bo // Bỏ tra_loi là lỗi, cho mọi việc trừ doc
    if (m.has("cau_idx") && !m.isNull("cau_idx")) {
        // Chỉ nhận số, rồi mới Int hoá
        when (val idx = m.opt("cau_idx")) { is Number -> { out.put("cau_idx", idx.toInt()) }; else -> {} }
    }
    m.optJSONObject("trang_thai")?.let { out.put("trang_thai", it) }
    m.optJSONObject("cau_hinh")?.let { out.put("cau_hinh", it) }
    if (m.has("giay_con") && !m.isNull("giay_con")) {
        // giay_con is copied unchanged when it is a number or an array, and any other type is
        // dropped.
        when (val gc = m.opt("giay_con")) { is Number, is JSONArray -> out.put("giay_con", gc); else -> {} }
    }
    if (m.has("het_gio") && !m.isNull("het_gio")) {
        when (val hg = m.opt("het_gio")) { is Boolean -> out.put("het_gio", hg); else -> {} }
    }
    return StudyChamQuyet.Gui(out)
}

/** JSONArray giữ nguyên, List đổi sang JSONArray, còn lại null. */
fun mangJSON(v: Any?): JSONArray? = v as? JSONArray ?: (v as? List<*>)?.let { JSONArray(it) }

/** Đọc phản hồi chấm: hợp lệ thì (JSON, null), ngược lại (null, thông báo lỗi). */
fun studyChamReply(data: ByteArray): Pair<JSONObject?, String?> {
    val s = runCatching { String(data, Charsets.UTF_8) }.getOrNull()
        ?: return Pair(null, "không lưu được")
    // This is a plain substring test, so any reply containing these markers is refused, even
    // inside ordinary text.
    if (s.contains("eyJ") || s.contains("access_token") || s.contains("Bearer"))
        return Pair(null, "không lưu được") // Có dấu token thì bỏ, không trả ngược ra
    val j = runCatching { JSONObject(s) }.getOrNull() ?: return Pair(null, "không lưu được")
    // A parsed reply counts as saved only if it has ket or tien_do, or luu is true.
    return if (j.has("ket") || j.optBoolean("luu", false) || j.has("tien_do")) Pair(j, null)
    else Pair(null, "không lưu được")
}
