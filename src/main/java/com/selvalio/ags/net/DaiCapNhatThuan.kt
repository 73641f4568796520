/*
 * Stateless helpers that read a JSON settings object into CheDo and derive small display values:
 * time validation, scheduled time, countdown, error text, indicator names and a machine choice.
 */
package com.selvalio.ags.net

import kotlin.math.ceil
import kotlin.math.max
import org.json.JSONObject

object DaiCapNhatThuan {
    data class CheDo(val cheDo: String, val gio: String, val choRanh: Boolean)

    const val banCu = ""

    fun gioHopLe(gio: String): Boolean {
        val p = gio.split(":")
        if (p.size != 2 || p[0].length != 2 || p[1].length != 2) return false
        val h = p[0].toIntOrNull() ?: return false
        val m = p[1].toIntOrNull() ?: return false
        return h in 0..23 && m in 0..59
    }

    fun docCheDo(json: JSONObject): CheDo {
        val cdRaw = if (json.isNull("che_do")) "" else json.optString("che_do")
        // An unrecognised che_do falls back on the tu_dong flag, e.g. "x" with tu_dong true gives
        // "ranh", otherwise "nhac".
        val cd = when (cdRaw) {
            "nhac", "ranh", "" -> cdRaw
            else -> if (json.optBoolean("tu_dong", false)) "ranh" else "nhac"
        }
        val gioRaw = if (json.isNull("gio")) null else json.optString("gio")
        // A missing, null or malformed gio such as "7:05" or "24:00" falls back to "03:00".
        val gio = gioRaw.takeIf { it != null && gioHopLe(it) } ?: "03:00"
        // A missing or null cho_ranh counts as true.
        val choRanh = if (json.has("cho_ranh") && !json.isNull("cho_ranh")) json.optBoolean("cho_ranh", true) else true
        return CheDo(cd, gio, choRanh)
    }

    fun lucHen(json: JSONObject): Long {
        val td = json.optJSONObject("tu_dong") ?: return 0L
        return if (td.has("luc_hen") && !td.isNull("luc_hen")) td.optLong("luc_hen", 0L) else 0L
    }

    fun coCua(json: JSONObject): Boolean = json.has("cua") && !json.isNull("cua")

    fun loiLuu(code: Int, msg: String?): String {
        if (code == 404) return ""
        return if (!msg.isNullOrEmpty()) msg else "HTTP " + code
    }

    fun cham(addon: Boolean, host: Boolean): List<String> {
        val x = mutableListOf<String>()
        if (addon) x.add("vang")
        if (host) x.add("do")
        return x
    }

    fun hienDaiNhac(cheDo: String, coBan: Boolean, panelMo: Boolean): Boolean =
        coBan && (cheDo == "nhac" || panelMo)

    fun conLai(lucHen: Long, nowSec: Double): Int? {
        if (lucHen <= 0) return null
        // Seconds are rounded up and clamped: lucHen 100 at nowSec 98.3 gives 2, and at 101 gives
        // 0; a non-positive lucHen gives null.
        return max(0, ceil(lucHen - nowSec).toInt())
    }

    fun chonMay(ds: List<Pair<String, Boolean>>): String? {
        val xep = ds.sortedBy { it.first }
        // Prefers the first name alphabetically whose flag is true, else the first name overall;
        // an empty list gives null.
        return (xep.firstOrNull { it.second } ?: xep.firstOrNull())?.first
    }
}
