package com.selvalio.ags.util

import org.json.JSONObject

/**
 * Giá trị [key] dạng chuỗi; thiếu khoá hoặc JSON null thì trả [default] (khác optString, vốn
 * trả "null" cho JSON null). Số và boolean đổi sang chuỗi.
 */
fun JSONObject.str(key: String, default: String = ""): String {
    val v = opt(key)
    return if (v == null || v == JSONObject.NULL) default else v.toString()
}

/** Như [JSONObject.str], gọi dạng hàm. */
fun str(o: JSONObject, key: String): String = o.str(key)

/** Giá trị số nguyên của [key]; thiếu, null hoặc không phải số thì null. */
fun JSONObject.intOrNull(key: String): Int? = if (!has(key) || isNull(key)) null else (opt(key) as? Number)?.toInt()
