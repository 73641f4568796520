/*
 * Turns a scene JSON object into text items, then into Ghi records and a drawing Spec. For v1
 * scenes, chuCuaCanh projects the flat keys chu, chu_phu and the ghi array into the same item
 * shape that v2 uses. For v2 scenes, it copies the enabled "chu" items from items and tags each
 * with _ord. spec takes the first chinh and phu items for its headline fields, adds v2 sub items,
 * and passes everything through docGhi, which drops chinh/phu and clamps numbers. Ghi.apKf then
 * overwrites fields from keyframes, and theoCua, latHeSo, canhNeo, by0 and tamDong compute timing
 * and placement from a Ghi.
 */
package com.selvalio.ags.ui.xvid

import org.json.JSONArray
import org.json.JSONObject

/**
 * AGSV ChuCanh — chữ trong cảnh.
 * v1: chu/chu_phu/ghi của cảnh; v2: item "loai" = chu trong items (kèm item sub).
 */
object AgsvChuCanh {

    /**
     * Returns null unless the stored value is a JSON number, so a string such as "0.5" counts as
     * missing and the caller's default applies.
     */
    private fun optDouble(json: JSONObject, key: String): Double? = (json.opt(key) as? Number)?.toDouble()

    /**
     * Numbers, JSON null and other non-string values all become the empty string, which callers
     * treat as absent.
     */
    private fun optString(json: JSONObject, key: String): String = json.opt(key) as? String ?: ""

    /**
     * Returns the same object so calls can nest; an empty value leaves an existing key untouched,
     * which is how ghiCu keeps its "c" and "#ffffff" defaults.
     */
    private fun putIfNotEmpty(json: JSONObject, key: String, value: String): JSONObject {
        if (value.isNotEmpty()) json.put(key, value)
        return json
    }

    /**
     * Non-object elements are skipped, so withIndex over this list counts only object entries.
     */
    private fun objs(arr: JSONArray?): List<JSONObject> =
        if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }

    /**
     * For example, clamp(1.3, 0.0, 1.0) gives 1.0.
     */
    private fun clamp(v: Double, lo: Double, hi: Double) = minOf(hi, maxOf(lo, v))

    // ---- item cũ (v1) → item thống nhất ----
    fun chinh(c: JSONObject): JSONObject {
        // Position falls back to 0.5 on each axis, and chu_style, chu_font and chu_anim are copied
        // only when non-empty.
        val o = JSONObject().put("loai", "chu").put("cu", "chinh").put("t", optString(c, "chu")).put("neo", "c")
            .put("x", optDouble(c, "chu_x") ?: 0.5)
            .put("y", optDouble(c, "chu_y") ?: 0.5)
        return putIfNotEmpty(
            putIfNotEmpty(putIfNotEmpty(o, "style", optString(c, "chu_style")), "font", optString(c, "chu_font")),
            "anim", optString(c, "chu_anim"))
    }

    /**
     * Reuses chinh's output, so the phu line shares chu_x, chu_y and the chu_* style keys, and
     * only cu and t change.
     */
    fun phu(c: JSONObject): JSONObject = chinh(c).put("cu", "phu").put("t", optString(c, "chu_phu"))

    fun ghiCu(g: JSONObject): JSONObject {
        // Defaults are written first and replaced only by non-empty strings, so a ghi with neo ""
        // still gets "c".
        val o = JSONObject().put("loai", "chu").put("cu", "ghi").put("t", optString(g, "t")).put("neo", "c")
            .put("x", optDouble(g, "ax") ?: 0.5)
            .put("y", optDouble(g, "ay") ?: 0.5)
            .put("co", optDouble(g, "co") ?: 0.04)
            .put("mau", "#ffffff")
        return putIfNotEmpty(
            putIfNotEmpty(
                putIfNotEmpty(
                    putIfNotEmpty(putIfNotEmpty(o, "neo", optString(g, "neo")), "mau", optString(g, "mau")),
                    "style", optString(g, "style")),
                "font", optString(g, "font")),
            "anim", optString(g, "anim"))
    }

    /** Item bật trừ khi "bat" = false. */
    private fun bat(it: JSONObject): Boolean = it.opt("bat") != false

    /** Các item chữ của cảnh: v2 từ items (kèm _ord), v1 chiếu từ chu/chu_phu/ghi. */
    fun chuCuaCanh(c: JSONObject, v2: Boolean): List<JSONObject> {
        // Each kept item is parsed into a fresh object before _ord is added, so the scene's own
        // items are left unchanged.
        if (v2) {
            return objs(c.optJSONArray("items")).withIndex()
                .filter { optString(it.value, "loai") == "chu" && bat(it.value) }
                .map { JSONObject(it.value.toString()).put("_ord", it.index) }
        }
        // v1 order is chinh, then phu, then the ghi entries in array order; an empty chu or
        // chu_phu adds nothing.
        val out = ArrayList<JSONObject>()
        if (optString(c, "chu").isNotEmpty()) out.add(chinh(c))
        if (optString(c, "chu_phu").isNotEmpty()) out.add(phu(c))
        // Ghi entries without a non-empty string t are skipped.
        objs(c.optJSONArray("ghi")).filter { optString(it, "t").isNotEmpty() }.forEach { out.add(ghiCu(it)) }
        return out
    }

    /** Dòng chữ thống nhất. */
    data class Span(val a: Int, val b: Int, val dam: Boolean, val nghieng: Boolean, val mau: String)

    /**
     * Fields are mutable so apKf can overwrite them in place; sub through rongWrap are set only by
     * docGhi's sub branch.
     */
    data class Ghi(
        var t: String = "", var neo: String = "c", var mau: String = "#ffffff",
        var style: String = "", var font: String = "", var anim: String = "",
        var ax: Double = 0.5, var ay: Double = 0.5, var co: Double = 0.04,
        var opa: Double = 1.0, var goc: Double = 0.0, var to: Double = 1.0,
        var tu: Double? = null, var den: Double? = null, var donVi: String = "chu",
        var tre: Double? = null, var canh: String = "",
        var dam: Boolean? = null, var nghieng: Boolean = false,
        var wt: Double? = null, var bong: Double? = null,
        var ord: Int = 0, var spans: List<Span> = emptyList(),
        var lx: Double = 1.0, var ly: Double = 1.0,
        var kf: List<AgsvKf.Key> = emptyList(), var xc: Boolean = false,
        // item sub bay theo cảnh
        var sub: Boolean = false, var subAbs: Boolean = false,
        var dong: List<AgsvSub.Dong> = emptyList(), var nenMau: String = "#000000",
        var nenOp: Double = 0.0, var soTu: Int = 0,
        var wrap: Boolean = false, var rongWrap: Double = 0.9) {

        /** Áp giá trị keyframe tại thời điểm tt lên các trường (số được kẹp). */
        fun apKf(tt: Double) {
            // Keys apply in list order, so a later key for the same field wins.
            for (key in kf) {
                // When AgsvKf.chonVe gives null, the key is skipped and the field keeps its
                // current value.
                val v = AgsvKf.chonVe(key, tt) ?: continue
                when (v) {
                    is AgsvKf.Val.N -> {
                        // Ranges match docGhi's clamps; for example f = 1.4 for "x" gives ax =
                        // 1.0. Unknown names are ignored.
                        val f = v.v
                        when (key.k) {
                            "x" -> ax = minOf(1.0, maxOf(0.0, f))
                            "y" -> ay = minOf(1.0, maxOf(0.0, f))
                            "co" -> co = minOf(0.2, maxOf(0.02, f))
                            "lx" -> lx = minOf(1.0, maxOf(-1.0, f))
                            "ly" -> ly = minOf(1.0, maxOf(-1.0, f))
                            "to" -> to = minOf(5.0, maxOf(0.05, f))
                            "goc" -> goc = minOf(360.0, maxOf(-360.0, f))
                            "opa" -> opa = minOf(1.0, maxOf(0.0, f))
                        }
                    }
                    is AgsvKf.Val.S -> when (key.k) {
                        "tx" -> t = v.v
                        "mau" -> mau = v.v
                        "neo" -> neo = v.v
                        "anim" -> anim = v.v
                        "canh" -> canh = v.v
                        "font" -> font = v.v
                        "style" -> style = v.v
                    }
                    is AgsvKf.Val.B -> {
                        // Only dam and nghieng accept boolean values; other names are ignored.
                        if (key.k == "dam") {
                            dam = v.v
                        } else if (key.k == "nghieng") {
                            nghieng = v.v
                        }
                    }
                }
            }
        }
    }

    /** spans: a/b chỉ số chữ, dam/nghieng, mau. Span lệch bị bỏ; tối đa 12. */
    private fun spans(g: JSONObject): List<Span> = objs(g.optJSONArray("spans")).take(12).mapNotNull { s ->
        val a = (s.opt("a") as? Number)?.toInt() ?: return@mapNotNull null
        // A missing or non-numeric a or b drops the span; toInt truncates, so 2.9 becomes 2.
        val b = (s.opt("b") as? Number)?.toInt() ?: return@mapNotNull null
        // Requires 0 <= a < b, so a = 3, b = 3 is dropped. take(12) runs before this check, so
        // dropped spans still count toward the twelve.
        if (a < 0 || b <= a) return@mapNotNull null
        // Only a literal true sets dam or nghieng; mau is empty when absent.
        Span(a, b, dam = s.opt("dam") == true, nghieng = s.opt("nghieng") == true, mau = optString(s, "mau"))
    }

    /** item chu/sub → Ghi thống nhất (bỏ chính/phụ, tối đa 500). */
    fun docGhi(its: List<JSONObject>): List<Ghi> = its.filter {
        // spec exposes chinh and phu through chu and chuPhu, so they are excluded here. The filter
        // runs before take(500), so the cap counts only the remaining items.
        optString(it, "cu") != "chinh" && optString(it, "cu") != "phu"
    }.take(500).mapNotNull { g ->
        val tre = (g.opt("tre") as? Number)?.toDouble()?.let { clamp(it, 0.0, 2.0) }
        // item sub bay theo cảnh
        if (optString(g, "loai") == "sub") {
            // A missing nen gives an empty object, so nenMau falls back to "#000000" and nenOp to
            // 0.0.
            val nen = g.optJSONObject("nen") ?: JSONObject()   // nền chữ sub
            // Sub items keep an empty t, and default to neo "b", y 0.9 and co 0.045. xc and subAbs
            // are both true when t0 exists. soTu is clamped to 0..20, and only this branch passes
            // true to AgsvKf.parse.
            return@mapNotNull Ghi(
                t = "", neo = g.opt("neo") as? String ?: "b", mau = g.opt("mau") as? String ?: "#ffffff",
                style = optString(g, "style"), font = optString(g, "font"), anim = optString(g, "anim"),
                ax = clamp(optDouble(g, "x") ?: 0.5, 0.0, 1.0), ay = clamp(optDouble(g, "y") ?: 0.9, 0.0, 1.0),
                co = clamp(optDouble(g, "co") ?: 0.045, 0.02, 0.2), donVi = g.opt("don_vi") as? String ?: "chu",
                tre = tre, canh = optString(g, "canh"), ord = (g.opt("_ord") as? Number)?.toInt() ?: 0,
                spans = spans(g),
                kf = AgsvKf.parse(g, true), xc = g.has("t0"),
                sub = true, subAbs = g.has("t0"), dong = AgsvSub.dong(g),
                nenMau = nen.opt("mau") as? String ?: "#000000",
                nenOp = clamp(optDouble(nen, "op") ?: 0.0, 0.0, 1.0),
                soTu = minOf(20, maxOf(0, (g.opt("so_tu") as? Number)?.toInt() ?: 0)),
                wrap = g.opt("wrap") == true, rongWrap = clamp(optDouble(g, "rong_wrap") ?: 0.9, 0.2, 1.0))
        }
        // A non-sub item whose t is not a string is dropped entirely.
        val text = g.opt("t") as? String ?: return@mapNotNull null   // ghi rỗng bị bỏ
        if (text.isEmpty()) return@mapNotNull null
        // Numbers use the same ranges as apKf. tu and den pass unclamped, and dam stays null when
        // absent or not boolean.
        Ghi(t = text, neo = g.opt("neo") as? String ?: "c", mau = g.opt("mau") as? String ?: "#ffffff",
            style = optString(g, "style"), font = optString(g, "font"), anim = optString(g, "anim"),
            ax = clamp(optDouble(g, "x") ?: 0.5, 0.0, 1.0), ay = clamp(optDouble(g, "y") ?: 0.5, 0.0, 1.0),
            co = clamp(optDouble(g, "co") ?: 0.04, 0.02, 0.2), opa = clamp(optDouble(g, "opa") ?: 1.0, 0.0, 1.0),
            goc = clamp(optDouble(g, "goc") ?: 0.0, -360.0, 360.0), to = clamp(optDouble(g, "to") ?: 1.0, 0.05, 5.0),
            tu = optDouble(g, "tu"), den = optDouble(g, "den"), donVi = g.opt("don_vi") as? String ?: "chu",
            tre = tre, canh = optString(g, "canh"),
            dam = g.opt("dam") as? Boolean, nghieng = g.opt("nghieng") == true,
            wt = optDouble(g, "wt")?.let { clamp(it, 100.0, 900.0) }, bong = optDouble(g, "bong")?.let { clamp(it, 0.0, 60.0) },
            ord = (g.opt("_ord") as? Number)?.toInt() ?: 0, spans = spans(g),
            kf = AgsvKf.parse(g),
            xc = g.has("t0"))
    }

    /**
     * batDau is the only var; every other field is fixed when spec builds it.
     */
    data class Spec(
        val chu: String = "", val chuPhu: String = "",
        val y: Double = 0.5, val x: Double = 0.5,
        val style: String = "", val anim: String = "", val font: String = "",
        val dai: Double = 5.0, val chuyen: Double = 0.0,
        val ghi: List<Ghi> = emptyList(),
        var batDau: Double = 0.0) {

        /**
         * Also true for a scene whose only item is a sub with empty t, because any Ghi counts.
         */
        val coChu: Boolean
            get() = chu.isNotEmpty() || chuPhu.isNotEmpty() || ghi.isNotEmpty()
    }

    /** Cảnh → Spec vẽ. */
    fun spec(c: JSONObject, chuyen: Double, v2: Boolean = false): Spec {
        // chuCuaCanh keeps only loai "chu" items, so sub items reach docGhi only through subs
        // below.
        val its = chuCuaCanh(c, v2)
        val ch = its.firstOrNull { optString(it, "cu") == "chinh" }
        val ph = its.firstOrNull { optString(it, "cu") == "phu" }
        // Position and style come from the first chinh item, else the first phu item, else
        // defaults.
        val g = ch ?: ph ?: JSONObject()
        // item sub (v2), kèm _ord theo vị trí trong items
        val subs = if (v2) objs(c.optJSONArray("items")).withIndex()
            .filter { AgsvSub.la(it.value) }
            .map { JSONObject(it.value.toString()).put("_ord", it.index) } else emptyList()
        // y is passed unclamped while x is clamped to 0.05..0.95, so an x of 0.99 becomes 0.95.
        return Spec(
            chu = ch?.let { optString(it, "t") } ?: "",
            chuPhu = ph?.let { optString(it, "t") } ?: "",
            y = optDouble(g, "y") ?: 0.5,
            x = clamp(optDouble(g, "x") ?: 0.5, 0.05, 0.95),
            style = optString(g, "style"), anim = optString(g, "anim"), font = optString(g, "font"),
            dai = optDouble(c, "dai") ?: 5.0, chuyen = chuyen,
            ghi = docGhi(its + subs),
        )
    }

    /** Đơn vị + độ trễ theo donVi/tre; null nếu không có. */
    fun theoCua(g: Ghi): Pair<String, Double>? = when {
        // Word timing defaults to a 0.15 delay, and "dong" always maps to "chu" with zero delay.
        // "chu" needs an explicit tre, and any other donVi gives null. For example, "tu" with tre
        // 3.0 gives ("tu", 2.0).
        g.donVi == "tu" -> "tu" to clamp(g.tre ?: 0.15, 0.0, 2.0)
        g.donVi == "dong" -> "chu" to 0.0
        g.donVi == "chu" && g.tre != null -> "chu" to clamp(g.tre!!, 0.0, 2.0)
        else -> null
    }

    /** Hệ số mờ: hiện dần trong 0.12 đầu, tắt dần trong 0.25 cuối (dai - x). */
    fun mo(l: Double, dai: Double, x: Double): Double =
        minOf(minOf(1.0, maxOf(0.0, l / 0.12)), maxOf(0.0, (dai - x - l) / 0.25))

    /** Hệ số lật: không hữu hạn → 1, |n| giữ tối thiểu 0.001 theo dấu. */
    fun latHeSo(n: Double): Double {
        // NaN and infinities give 1.0; 1.0 itself returns early with the same value.
        if (!n.isFinite() || n == 1.0) return 1.0
        // For example, -0.0002 gives -0.001, while 0.0 and -0.0 give 0.001 because -0.0 < 0.0 is
        // false.
        if (Math.abs(n) < 0.001) return if (n < 0.0) -0.001 else 0.001
        return n
    }

    /** [trái, phải, trên, dưới] theo canh/neo. */
    fun canhNeo(g: Ghi): BooleanArray {
        // A non-empty canh overrides neo horizontally; any canh other than "left" or "right" sets
        // neither flag. Vertical flags always come from neo.
        val trai = if (g.canh.isEmpty()) setOf("tl", "bl", "l").contains(g.neo) else g.canh == "left"
        val phai = if (g.canh.isEmpty()) setOf("tr", "br", "r").contains(g.neo) else g.canh == "right"
        return booleanArrayOf(trai, phai, setOf("tl", "tr", "t").contains(g.neo), setOf("bl", "br", "b").contains(g.neo))
    }

    /** Đường chân dòng đầu, kẹp trong lề 4%. */
    fun by0(g: Ghi, H: Double, sz: Double, soDong: Int): Double {
        val n = canhNeo(g)
        val lh = 1.15 * sz
        // nn counts lines below the first, so the bottom and centred cases lift the first baseline
        // to fit the whole block.
        val nn = (soDong - 1).toDouble()
        val m = 0.04
        // With H = 1000, sz = 40, one line, centred and ay = 0.5: b = 500 + 12 = 512.
        val b = g.ay * H + (if (n[2]) sz * 0.8 else if (n[3]) -sz * 0.2 - nn * lh else 0.3 * sz - nn * lh / 2)
        // Here the bounds are 72 and 952. The lower bound applies first, so when the block is
        // taller than the frame, the upper bound wins.
        return minOf(maxOf(b, H * m + 0.8 * sz), (1 - m) * H - 0.2 * sz - nn * lh)
    }

    /** Tâm ngang dòng, kẹp trong lề 4%. */
    fun tamDong(g: Ghi, W: Double, w: Double): Double {
        val n = canhNeo(g)
        val m = 0.04
        // With left alignment, ax marks the left edge; W = 1000, w = 200, ax = 0 gives x = 100.
        val x = if (n[0]) g.ax * W + w / 2 else if (n[1]) g.ax * W - w / 2 else g.ax * W
        // Continuing the example, the lower bound 40 + 100 raises x to 140. If w exceeds 0.92 W,
        // the upper bound is smaller and wins.
        return minOf(maxOf(x, W * m + w / 2), (1 - m) * W - w / 2)
    }
}
