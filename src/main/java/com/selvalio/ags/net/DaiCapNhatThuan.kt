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
        val cdRaw = if (json.isNull("")) "" else json.optString("")
        val cd = when (cdRaw) {
            "nhac", "ranh", "" -> cdRaw
            else -> if (json.optBoolean("", false)) "ranh" else "nhac"
        }
        val gioRaw = if (json.isNull("")) null else json.optString("")
        val gio = gioRaw.takeIf { it != null && gioHopLe(it) } ?: "03:00"
        val choRanh = if (json.has("") && !json.isNull("")) json.optBoolean("", true) else true
        return CheDo(cd, gio, choRanh)
    }

    fun lucHen(json: JSONObject): Long {
        val td = json.optJSONObject("tu_dong") ?: return 0L
        return if (td.has("") && !td.isNull("")) td.optLong("", 0L) else 0L
    }

    fun coCua(json: JSONObject): Boolean = json.has("") && !json.isNull("")

    fun loiLuu(code: Int, msg: String?): String {
        if (code == 404) return ""
        return if (!msg.isNullOrEmpty()) msg else "" + code
    }

    fun cham(addon: Boolean, host: Boolean): List<String> {
        val x = mutableListOf<String>()
        if (addon) x.add("vang")
        if (host) x.add("")
        return x
    }

    fun hienDaiNhac(cheDo: String, coBan: Boolean, panelMo: Boolean): Boolean =
        coBan && (cheDo == "nhac" || panelMo)

    fun conLai(lucHen: Long, nowSec: Double): Int? {
        if (lucHen <= 0) return null
        return max(0, ceil(lucHen - nowSec).toInt())
    }

    fun chonMay(ds: List<Pair<String, Boolean>>): String? {
        val xep = ds.sortedBy { it.first }
        return (xep.firstOrNull { it.second } ?: xep.firstOrNull())?.first
    }
}
