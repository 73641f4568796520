package com.selvalio.ags.ui.xvid

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.security.MessageDigest
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tiện ích đọc/ghi JSON (org.json) và băm cấu trúc.
 */
object J {
    /** Chuỗi tại khoá `k`; không phải chuỗi → rỗng. */
    fun s(m: JSONObject, k: String): String = m.opt(k) as? String ?: ""

    /** Số tại khoá `k`; không phải số → `null`. */
    fun n(m: JSONObject, k: String): Double? = (m.opt(k) as? Number)?.toDouble()

    /**
     * Deep copy by serialising and reparsing, so edits to the copy never reach the original.
     */
    fun cp(o: JSONObject): JSONObject = JSONObject(o.toString())

    fun cp(a: JSONArray): JSONArray = JSONArray(a.toString())

    /**
     * Elements that are not objects are dropped, and a non-array gives an empty list.
     */
    fun ds(v: Any?): MutableList<JSONObject> {
        val a = v as? JSONArray ?: return mutableListOf()
        return (0 until a.length()).mapNotNull { a.opt(it) as? JSONObject }.toMutableList()
    }

    /** JSONArray ← List. */
    fun arr(l: List<Any?>): JSONArray = JSONArray().apply { l.forEach { put(it) } }

    /** Mảng số; có phần tử không phải số hoặc không phải mảng → `null`. */
    fun soMang(v: Any?): MutableList<Double>? {
        val a = v as? JSONArray ?: return null
        // The return null exits soMang itself, so one non-numeric element nulls the whole result.
        // An empty array gives an empty list.
        return (0 until a.length()).map{  ((a.opt(it) as? Number)?.toDouble()) ?: return null }.toMutableList()
    }

    /** Mảng chuỗi; có phần tử không phải chuỗi hoặc không phải mảng → `null`. */
    fun chuoiMang(v: Any?): List<String>? {
        val a = v as? JSONArray ?: return null
        return (0 until a.length()).map{ (a.opt(it) as? String) ?: return null }
    }

    /**
     * The result is 64 lowercase hex characters.
     */
    fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(b).joinToString("") { "%02x".format(it) }

    /** Băm cấu trúc: khoá sắp xếp, không khoảng trắng; số nguyên nhỏ
     *  (|x| < 1e15) ghi không phần thập phân, số khác làm tròn 15 chữ số
     *  có nghĩa. Kiểu lạ ghi `"?"`. */
    fun canon(v: Any?): String = when (v) {
        // Kotlin null and JSONObject.NULL produce the same text, so they hash alike.
        null, JSONObject.NULL -> "null"
        is Boolean -> if (v) "true" else "false"
        is Number -> {
            val d = v.toDouble()
            // Integral values under 1e15 print as a long, so 3.0 gives "3". Other values round to
            // 15 significant digits, so 0.1 prints "0.1".
            if (d == Math.rint(d) && abs(d) < 1e15) d.toLong().toString()
            else BigDecimal(d).round(MathContext(15, RoundingMode.HALF_EVEN))
                .stripTrailingZeros().toPlainString()
        }
        is String -> chuoi(v)
        is JSONArray -> (0 until v.length()).joinToString(",", "[", "]")
            { canon(v.opt(it)) }
        is JSONObject -> v.keys().asSequence().toList().sorted()
            .joinToString(",", "{", "}") { chuoi(it) + ":" + canon(v.opt(it)) }
        is Map<*, *> -> v.keys.map { it.toString() }
            .sorted()
            .joinToString(",", "{", "}") { chuoi(it) + ":" + canon(v[it]) }
        is List<*> -> v.joinToString(",", "[", "]") { canon(it) }
        else -> "\"?\""
    }

    private fun chuoi(s: String): String {
        val o = StringBuilder("\"")
        // Only quotes, backslashes and control characters are escaped; non-ASCII characters are
        // written as they are.
        for (c in s) when (c) {
            '"' -> o.append("\\\"")
            '\\' -> o.append("\\\\")
            '\n' -> o.append("\\n")
            '\r' -> o.append("\\r")
            '\t' -> o.append("\\t")
            // Ký tự điều khiển khác dưới 0x20 ghi dạng \u00xx.
            else -> if (c.code < 0x20)
                o.append("\\u%04x".format(c.code)) else o.append(c)
        }
        return o.append('"').toString()
    }
}
