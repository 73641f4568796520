package com.selvalio.ags.ui.view

import org.json.JSONObject

/** Đọc body postMessage khoá vuốt: chỉ nhận object (JSONObject, Map hoặc chuỗi JSON)
 *  có đúng một field "khoa" kiểu Boolean; mọi trường hợp khác trả null. */
object AgsGestureKhoa {

    fun doc(body: Any?): Boolean? {
        val d = when (body) {
            is JSONObject -> body
            is Map<*, *> -> JSONObject(body)
            is String -> runCatching { JSONObject(body) }.getOrNull() ?: return null
            else -> return null
        }
        // Any extra field rejects the body, e.g. {"khoa":true,"x":1} gives null.
        if (d.length() != 1 || !d.has("khoa")) return null
        // Non-boolean values such as "true" or 1 also give null.
        return d.opt("khoa") as? Boolean
    }
}
