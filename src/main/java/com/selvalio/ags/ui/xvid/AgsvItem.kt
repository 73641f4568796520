/*
 * Converts a project JSON between two layouts and keeps them in step. In the older layout, text,
 * filter, effect and lop settings sit as fields on each clip, with music as fields on the project.
 * In the v2 layout they are typed items under each clip's "items" list, plus a project-level
 * "items" list for music. cuSangItem moves fields into items once, dongBo pushes field edits into
 * existing items while keeping their ids and extra keys, and guong writes items back into the
 * fields. Every new id comes from idMoi, which advances the project's next_id counter, so each
 * path that creates items also mutates da.
 */
package com.selvalio.ags.ui.xvid

import org.json.JSONArray
import org.json.JSONObject

object AgsvItem {
    fun s(m: JSONObject, k: String): String = J.s(m, k)
    fun n(m: JSONObject, k: String): Double? = J.n(m, k)
    fun dsItem(v: Any?): MutableList<JSONObject> = J.ds(v)
    fun dsClip(da: JSONObject): MutableList<JSONObject> = J.ds(da.opt("clip"))

    /**
     * A missing "v" counts as 0, so an unversioned project is treated as the old layout.
     */
    fun laV2(da: JSONObject): Boolean = (n(da, "v") ?: 0.0) >= 2.0

    /**
     * Project-level items come first, then each clip's items in clip order.
     */
    fun tatCa(da: JSONObject): List<JSONObject> =
        dsItem(da.opt("items")) + dsClip(da).flatMap { dsItem(it.opt("items")) }

    /**
     * With no usable counter it scans all ids, dropping the first character and parsing the rest.
     * For example, ids i3 and i7 give k = 8, so the call returns "i8" and stores next_id 9.
     */
    fun idMoi(da: JSONObject): String {
        var k = n(da, "next_id") ?: 0.0
        if (k < 1.0) {
            // No stored counter: continue after the highest existing "i<number>" id
            k = 1.0
            tatCa(da).forEach { x ->
                s(x, "id").drop(1).toIntOrNull()?.let { if (it >= k) k = it + 1.0 }
            }
        }
        da.put("next_id", k + 1.0)
        return "i" + k.toInt()
    }

    /**
     * Gives every item of clip canh a new id that is not already used anywhere in the project,
     * re-drawing from the counter on a clash. Does nothing for an out-of-range index or a clip
     * without an items key.
     */
    fun doiIdMoiCanh(da: JSONObject, canh: Int) {
        val arr = dsClip(da)
        if (canh !in arr.indices || !arr[canh].has("items")) return
        val dung = tatCa(da).map { s(it, "id") }.toMutableSet()
        val ar = dsItem(arr[canh].opt("items"))
        ar.forEach { x ->
            var id = idMoi(da)
            while (id in dung) id = idMoi(da)
            dung += id
            x.put("id", id)
            x.remove("ten")
        }
        arr[canh].remove("ten")
    }

    /**
     * Empty values are skipped, so an absent source field stays absent instead of becoming an
     * empty key.
     */
    fun non(m: JSONObject, k: String, v: String) {
        if (v.isNotEmpty()) m.put(k, v)
    }

    /**
     * Builds the title item from the clip's chu fields, centred at 0.5, 0.5 unless chu_x or chu_y
     * is set.
     */
    fun chinh(c: JSONObject): JSONObject {
        return JSONObject().put("loai", "chu").put("cu", "chinh")
            .put("t", s(c, "chu")).put("neo", "c")
            .put("x", n(c, "chu_x") ?: 0.5)
            .put("y", n(c, "chu_y") ?: 0.5).also {
                non(it, "style", s(c, "chu_style"))
                non(it, "font", s(c, "chu_font"))
                non(it, "anim", s(c, "chu_anim"))
            }
    }

    /**
     * Same as the title but tagged phu with the subtitle text, so it shares the clip's position
     * and style fields.
     */
    fun phu(c: JSONObject): JSONObject = chinh(c).put("cu", "phu").put("t", s(c, "chu_phu"))

    /**
     * Anchor and colour start as "c" and white and are replaced only by non-empty note values;
     * size defaults to 0.04.
     */
    fun ghi(g: JSONObject): JSONObject {
        return JSONObject().put("loai", "chu").put("cu", "ghi")
            .put("t", s(g, "t")).put("neo", "c")
            .put("x", n(g, "ax") ?: 0.5)
            .put("y", n(g, "ay") ?: 0.5)
            .put("co", n(g, "co") ?: 0.04)
            .put("mau", "#ffffff").also {
                non(it, "neo", s(g, "neo"))
                non(it, "mau", s(g, "mau"))
                non(it, "style", s(g, "style"))
                non(it, "font", s(g, "font"))
                non(it, "anim", s(g, "anim"))
            }
    }

    /**
     * Strength defaults to 1.0, the value guong leaves unwritten.
     */
    fun loc(c: JSONObject): JSONObject = JSONObject().put("loai", "loc")
        .put("loc", s(c, "loc")).put("do", n(c, "loc_do") ?: 1.0)

    fun fx(c: JSONObject): JSONObject = JSONObject().put("loai", "fx")
        .put("fx", s(c, "fx")).also { o -> n(c, "fx_k")?.let { o.put("fx_k", it) } }

    fun trang(c: JSONObject): JSONObject = JSONObject().put("loai", "trang").put("lop", s(c, "lop"))

    /**
     * Built from project-level fields, not from a clip.
     */
    fun nhac(da: JSONObject): JSONObject = JSONObject().put("loai", "nhac")
        .put("tep", s(da, "am")).put("am", n(da, "am_vol") ?: 1.0)

    // Converts the old per-clip fields into item lists (format v2)
    fun cuSangItem(da: JSONObject): Boolean {
        // Returns false, changing nothing, for v2 projects or projects that already hold any item.
        if (laV2(da) || tatCa(da).isNotEmpty()) return false
        // Resetting the counter makes this walk number ids from i1.
        da.put("next_id", 1.0)
        // Per clip, the order is title, subtitle, notes in stored order, filter, effect, then lop;
        // empty source fields add nothing.
        dsClip(da).forEach { c ->
            val its = JSONArray()
            fun them(x: JSONObject) { x.put("id", idMoi(da)); its.put(x) }
            if (s(c, "chu").isNotEmpty()) them(chinh(c))
            if (s(c, "chu_phu").isNotEmpty()) them(phu(c))
            dsItem(c.opt("ghi")).forEach { g ->
                if (s(g, "t").isNotEmpty()) them(ghi(g))
            }
            if (s(c, "loc").isNotEmpty()) them(loc(c))
            if (s(c, "fx").isNotEmpty()) them(fx(c))
            if (s(c, "lop").isNotEmpty()) them(trang(c))
            c.remove("ghi"); c.remove("ghi_n"); c.put("items", its)
        }
        val nh = JSONArray()
        if (s(da, "am").isNotEmpty()) nh.put(nhac(da).put("id", idMoi(da)))
        da.put("items", nh); da.put("v", 2.0)
        return true
    }

    /**
     * Returns the first item of that loai, and also of that cu when cu is non-empty, together with
     * its index.
     */
    fun dau(items: List<JSONObject>, loai: String, cu: String = ""): Pair<JSONObject, Int>? {
        val i = items.indexOfFirst {
            s(it, "loai") == loai && (cu.isEmpty() || s(it, "cu") == cu)
        }
        return if (i >= 0) items[i] to i else null
    }

    /**
     * Merges one wanted item into a copy of the list. A null moi removes the first match, a
     * missing match gets a copied moi with a new id, and an existing match is updated in place.
     */
    fun hoaVao(
        da: JSONObject,
        items: List<JSONObject>,
        loai: String,
        cu: String,
        moi: JSONObject?,
        khoa: List<String>,
        truoc: Int
    ): List<JSONObject> {
        val its = items.toMutableList()
        val cur = dau(its, loai, cu)
        if (moi == null) {
            cur?.let { its.removeAt(it.second) }
            return its
        }
        if (cur == null) {
            val x = J.cp(moi).put("id", idMoi(da))
            // Any truoc outside 0..size, such as -1, appends the item.
            if (truoc in 0..its.size) its.add(truoc, x) else its += x
            return its
        }
        val c = cur.first
        // Only the listed keys are written or removed, so id, bat and other keys on the existing
        // item survive.
        khoa.forEach { k ->
            if (moi.has(k)) c.put(k, moi.opt(k)) else c.remove(k)
        }
        return its
    }

    fun dongBo(da: JSONObject): Boolean {
        // For v2 projects, rebuilds each clip's items from its old fields and the music item from
        // the project fields.
        if (!laV2(da)) return false
        val kc = listOf("t", "x", "y", "style", "font", "anim")
        dsClip(da).forEach { c ->
            var its: List<JSONObject> = dsItem(c.opt("items"))
            its = hoaVao(da, its, "chu", "chinh", if (s(c, "chu").isEmpty()) null else chinh(c), kc, 0)
            // The subtitle goes right after the title; with no title ic is -1, so it goes to index
            // 0. For example, [loc] plus a new title gives [chinh, loc] and ic 0, so the subtitle
            // lands at 1.
            val ic = dau(its, "chu", "chinh")?.second ?: -1
            its = hoaVao(da, its, "chu", "phu", if (s(c, "chu_phu").isEmpty()) null else phu(c), kc, ic + 1)
            its = hoaVao(da, its, "loc", "", if (s(c, "loc").isEmpty()) null else loc(c), listOf("loc", "do"), -1)
            its = hoaVao(da, its, "fx", "", if (s(c, "fx").isEmpty()) null else fx(c), listOf("fx", "fx_k"), -1)
            its = hoaVao(da, its, "trang", "", if (s(c, "lop").isEmpty()) null else trang(c), listOf("lop"), -1)
            c.put("items", J.arr(its))
        }
        val nc = hoaVao(da, dsItem(da.opt("items")), "nhac", "", if (s(da, "am").isEmpty()) null else nhac(da), listOf("tep", "am"), -1)
        da.put("items", J.arr(nc))
        return true
    }

    /**
     * An item counts as on unless "bat" holds exactly false; a missing key means on.
     */
    fun bat(it: JSONObject): Boolean = it.opt("bat") != false

    // Writes the v2 items back into the old per-clip fields
    fun guong(da: JSONObject): Boolean {
        if (!laV2(da)) return false
        dsClip(da).forEach { c ->
            val its = dsItem(c.opt("items"))
            // Clearing first means a removed or disabled item leaves no old field behind.
            listOf("chu", "chu_phu", "chu_x", "chu_y", "chu_style", "chu_font", "chu_anim", "loc", "loc_do", "fx", "fx_k", "lop").forEach { c.remove(it) }

            val ch = dau(its, "chu", "chinh")?.first
            val ph = dau(its, "chu", "phu")?.first
            // Position and style come from the title, or from the subtitle when there is no title.
            val nguon = ch ?: ph
            if (nguon != null) {
                n(nguon, "x")?.let { c.put("chu_x", it) }
                n(nguon, "y")?.let { c.put("chu_y", it) }
                non(c, "chu_style", s(nguon, "style"))
                non(c, "chu_font", s(nguon, "font"))
                non(c, "chu_anim", s(nguon, "anim"))
            }
            // Text is written even when bat is false; only filter, effect, lop and music check
            // bat.
            ch?.let { c.put("chu", s(it, "t")) }
            ph?.let { c.put("chu_phu", s(it, "t")) }

            dau(its, "loc")?.first?.takeIf { bat(it) }?.let { f ->
                non(c, "loc", s(f, "loc"))
                // 1.0 equals loc's default, so it is left out.
                n(f, "do")?.let { if (it != 1.0) c.put("loc_do", it) }
            }
            dau(its, "fx")?.first?.takeIf { bat(it) }?.let { f ->
                non(c, "fx", s(f, "fx"))
                n(f, "fx_k")?.let { c.put("fx_k", it) }
            }
            dau(its, "trang")?.first?.takeIf { bat(it) }?.let { t ->
                non(c, "lop", s(t, "lop"))
            }
        }
        da.remove("am"); da.remove("am_vol")
        dau(dsItem(da.opt("items")), "nhac")?.first?.takeIf { bat(it) }?.let { nh ->
            non(da, "am", s(nh, "tep"))
            n(nh, "am")?.let { da.put("am_vol", it) }
        }
        return true
    }

    /**
     * Sets final size and vertical place for a clip's tagged text items, using frame size W×H and
     * rong to measure text width at weight 800. Returns false if no item has a cu tag.
     */
    fun bakeCanh(c: JSONObject, W: Double, H: Double, rong: (String, String, Double, Double) -> Double): Boolean {
        val its = dsItem(c.opt("items"))
        if (its.none { s(it, "cu").isNotEmpty() }) return false
        val ch = its.firstOrNull { s(it, "cu") == "chinh" }
        val ph = its.firstOrNull { s(it, "cu") == "phu" }
        val gx = ch ?: ph ?: JSONObject()
        // Start at 13% of the shorter side, e.g. 1080×1920 gives 140.4. Each step shrinks it by 6%
        // while the title is wider than 88% of W and f stays above 4.
        var f = minOf(W, H) * 0.13
        if (ch != null && s(ch, "t").isNotEmpty()) {
            val fid = s(ch, "font").ifEmpty { "Phudu" }
            // Shrink the title until it fits in 88% of the width
            while (f > 4.0 && rong(s(ch, "t"), fid, f, 800.0) > W * 0.88) f *= 0.94
        }
        // Without style or anim, the title is nudged up and recoloured.
        val styled = s(gx, "style").isNotEmpty() || s(gx, "anim").isNotEmpty()
        val cy = n(gx, "y") ?: 0.5
        its.forEach { x ->
            val cu = s(x, "cu")
            if (cu.isEmpty()) return@forEach
            when (cu) {
                "chinh" -> {
                    x.put("co", f / H)
                    // With H 1920, cy 0.5 and f 140.4, the unstyled title gets y = (960 − 42.12) /
                    // 1920 ≈ 0.478.
                    x.put("y", if (styled) cy else (H * cy - f * 0.3) / H)
                    if (!styled) x.put("mau", "#f6e7c8").put("bong", 24.0)
                }
                "phu" -> {
                    x.put("co", f * 0.36 / H)
                    // The subtitle is 0.36 of the title size, placed below the centre by 1.02·f
                    // when styled or 0.62·f otherwise, less 0.3 of its own size.
                    x.put("y", (H * cy + f * (if (styled) 1.02 else 0.62) - f * 0.36 * 0.3) / H)
                    x.put("font", "Exo").put("wt", 600.0).put("mau", "#f6e7c8").put("bong", 24.0)
                    x.remove("style"); x.remove("anim")
                }
            }
            // Dropping cu makes each tagged item pass through this sizing only once.
            x.remove("cu"); x.put("neo", "c")
        }
        return true
    }
}
