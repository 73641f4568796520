/*
 * Edits a list of scene clips by copying it first, so the given list is never modified, and builds
 * a SHA-256 cache key for a thumbnail.
 */
package com.selvalio.ags.ui.xvid

import org.json.JSONObject

object AgsvCanhOps {
    fun chuyen(cs: List<JSONObject>, tu: Int, den: Int): List<JSONObject> {
        // Out-of-range or equal indices return the input list itself, not null.
        if (tu !in cs.indices || den !in cs.indices || tu == den) return cs
        return cs.toMutableList().apply { val c = removeAt(tu); add(den, c) }
    }
    fun xoa(cs: List<JSONObject>, at: Int): List<JSONObject>? {
        // Refuses to remove the last remaining clip.
        if (cs.size <= 1 || at !in cs.indices) return null
        return cs.toMutableList().apply { removeAt(at) }
    }
    fun nhanDoi(cs: List<JSONObject>, at: Int, toiDa: Int = 200): Pair<List<JSONObject>, Int>? {
        // Returns the new list and the copy's index, at + 1.
        if (at !in cs.indices || cs.size >= toiDa) return null
        return cs.toMutableList().apply { add(at + 1, J.cp(cs[at])) } to at + 1
    }
    fun soTheVideo(cs: List<JSONObject>) = cs.count { (it.opt("video") as? String)?.isNotEmpty() == true }
    fun khoaThumb(clip: JSONObject, khung: List<Int>, tong: String, chuyen: Double, t: Double): String =
        J.sha256(J.canon(JSONObject().put("clip", clip).put("khung", J.arr(khung)).put("tong", tong).put("chuyen", chuyen).put("t", t)).toByteArray(Charsets.UTF_8))
}
