package com.selvalio.ags.ui.chat

import android.content.Context
import android.content.SharedPreferences

/** Local cache of favourited prompt ids, kept as a StringSet in shared preferences. */
class PromptFavStore(private val ctx: Context) {
    private val prefs get() = ctx.getSharedPreferences("ags_prompt", Context.MODE_PRIVATE)

    /**
     * Entries that are not integers are silently dropped.
     */
    fun ids(): Set<Int> =
        prefs.getStringSet("fav_ids_set", emptySet())!!.mapNotNull { it.toIntOrNull() }.toSet()

    fun isFav(id: Int): Boolean = id in ids()

    fun set(id: Int, want: Boolean) {
        val next = ids().toMutableSet()
        if (want) next.add(id) else next.remove(id)
        // A fresh set is stored instead of mutating the one getStringSet returned.
        prefs.edit().putStringSet("fav_ids_set", next.map(Int::toString).toSet()).apply()
    }

    /** Merges the is_fav flags of the given records into the set. Merges rather than
     *  replacing — ids not among the records keep their cached value. */
    fun absorb(records: List<PromptRecord>) {
        val cur = ids().toMutableSet()
        // If an id repeats in the records, its last record decides.
        for (r in records) if (r.isFav) cur.add(r.id) else cur.remove(r.id)
        prefs.edit().putStringSet("fav_ids_set", cur.map(Int::toString).toSet()).apply()
    }
}
