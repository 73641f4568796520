/*
 * Keeps a string-to-string map in memory, loaded once from a JSON object in a private
 * SharedPreferences file. setItem and removeItem only mark the map dirty; commit rewrites the
 * whole map as one JSON string with apply and clears the flag. Changes made without a later commit
 * live only in this instance.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

class SosPrefsStorage(ctx: Context) : SosStorage {
    private val p: SharedPreferences = ctx.applicationContext.getSharedPreferences("ags_sos_versions", Context.MODE_PRIVATE)
    private val map = LinkedHashMap<String, String>()
    private var dirty = false

    init {
        val raw = p.getString("map", "{}") ?: "{}"
        // A corrupt stored value leaves the map empty
        runCatching {
            val o = JSONObject(raw)
            val it = o.keys()
            while (it.hasNext()) { val k = it.next(); map[k] = o.optString(k, "") }
        }
    }
    override fun getItem(k: String): String? = map[k]
    override fun setItem(k: String, v: String): Boolean { map[k] = v; dirty = true; return true }
    /**
     * Removing an absent key leaves dirty unchanged, so the next commit can skip the write.
     */
    override fun removeItem(k: String) { if (map.remove(k) != null) dirty = true }
    override val keys: List<String> get() = map.keys.toList()
    override fun commit() {
        if (!dirty) return
        val o = JSONObject(); for ((k, v) in map) o.put(k, v)
        p.edit().putString("map", o.toString()).apply(); dirty = false
    }
}
