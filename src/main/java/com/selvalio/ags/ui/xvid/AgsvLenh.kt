/*
 * Models one signed command: it is parsed from JSON, turned into a canonical signing string, and
 * checked against an HMAC-SHA256 hex tag using a hex key. A copy made by voi changes kyTu, so the
 * mac it carries over stops matching.
 */
package com.selvalio.ags.ui.xvid

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

data class AgsvLenh(
    val id: String,
    val batch: String,
    val seq: Int,
    val verb: String,
    val element: String,
    val args: List<String>,
    val exp: Long,
    val mac: String,
) {
    companion object {
        /**
         * Returns null when any required field is absent or has the wrong JSON type, for example
         * seq given as the string "3". Only args may be missing, and it then becomes an empty
         * list.
         */
        fun tu(d: JSONObject): AgsvLenh? {
            val id = d.opt("cmd_id") as? String ?: return null
            val batch = d.opt("batch") as? String ?: return null
            val seq = (d.opt("seq") as? Number)?.toInt() ?: return null
            val verb = d.opt("verb") as? String ?: return null
            val element = d.opt("element") as? String ?: return null
            val exp = (d.opt("exp") as? Number)?.toLong() ?: return null
            val mac = d.opt("mac") as? String ?: return null
            val args = J.chuoiMang(d.opt("args")) ?: emptyList()
            return AgsvLenh(id, batch, seq, verb, element, args, exp, mac)
        }

        fun ui(verb: String, element: String, args: List<String>, id: String = "c0", seq: Int = 0): AgsvLenh {
            return AgsvLenh(id, "b1", seq, verb, element, args, 1, "00")
        }
    }

    fun voi(element: String, args: List<String>): AgsvLenh = copy(element = element, args = args)

    val kyTu: String
        get() = listOf(id, batch, seq.toString(), verb, element, args.joinToString("\u001f"), exp.toString()).joinToString("|")

    fun macDung(ky: String): Boolean {
        // Key is a 64-char hex string decoded to 32 bytes
        val key = ky.chunked(2).filter { it.length == 2 }.mapNotNull { it.toIntOrNull(16)?.toByte() }.toByteArray()
        // A non-hex pair such as "zz" is dropped by mapNotNull, so the size check rejects that
        // key.
        if (key.size != 32 || ky.length != 64) return false

        val hmac = Mac.getInstance("HmacSHA256")
        hmac.init(SecretKeySpec(key, "HmacSHA256"))
        val result = hmac.doFinal(kyTu.toByteArray(Charsets.UTF_8))
        // The check is an exact match against lowercase hex, so an uppercase mac never matches.
        return result.joinToString("") { "%02x".format(it) } == mac
    }
}
