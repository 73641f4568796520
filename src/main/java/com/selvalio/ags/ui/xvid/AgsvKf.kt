package com.selvalio.ags.ui.xvid

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keyframe (kf) của item: chuẩn hoá, gom theo khoá và nội suy theo thời gian.
 */
object AgsvKf {

    // Tối đa 600 mốc kf mỗi item; t là số giây 0–36000.
    const val MOC_TOI_DA = 600
    const val TRAN_GIAY = 36_000.0

    // Khoá số và miền hợp lệ [min, max].
    val SO: Map<String, Pair<Double, Double>> = mapOf(
        "x" to (0.0 to 1.0), "y" to (0.0 to 1.0),
        "co" to (0.02 to 0.2), "goc" to (-360.0 to 360.0),
        "to" to (0.05 to 5.0), "opa" to (0.0 to 1.0),
        "mo" to (0.0 to 30.0), "bo" to (0.0 to 0.5),
        "rong" to (0.02 to 1.0), "vien_day" to (0.0 to 0.05),
        "lx" to (-1.0 to 1.0), "ly" to (-1.0 to 1.0),
    )
    val MAU: Set<String> = setOf("mau", "vien")
    val ROI_CHUOI: Set<String> = setOf("font", "style", "anim", "neo", "canh")

    // Khoá kf được phép theo loại item.
    val THEO_LOAI: Map<String, List<String>> = mapOf(
        "chu" to listOf("x", "y", "co", "goc", "to", "opa", "lx", "ly", "mau", "tx",
            "font", "style", "anim", "neo", "canh", "dam", "nghieng"),
        "sub" to listOf("x", "y", "co", "goc", "to", "opa", "lx", "ly", "mau",
            "font", "style", "neo", "canh", "dam", "nghieng"),
        "hinh" to listOf("x", "y", "goc", "to", "opa", "lx", "ly", "mo", "bo", "rong", "vien", "vien_day", "neo", "src"),
        "video" to listOf("x", "y", "goc", "to", "opa", "lx", "ly", "mo", "bo", "rong", "vien", "vien_day", "neo"),
        "sticker" to listOf("x", "y", "goc", "to", "opa", "lx", "ly", "mo", "bo", "rong", "vien", "vien_day", "neo"),
    )

    // Tên ease được chấp nhận → tên chuẩn để lưu.
    val EASE_CH: Map<String, String> = mapOf(
        "linear" to "linear",
        "in" to "in", "ease-in" to "in",
        "out" to "out", "ease-out" to "out",
        "inout" to "inout", "ease-in-out" to "inout",
        "hold" to "hold",
    )
    private val NEO: Set<String> = setOf("tl", "tr", "bl", "br", "c", "t", "b", "l", "r")
    private val CANH_CHU: Set<String> = setOf("left", "center", "right")

    // ======================= Chuẩn hoá / kiểm tra =======================

    /** Khoá kf đã biết (thuộc bất kỳ loại item nào). */
    fun laKhoa(k: String): Boolean =
        k in SO || k in MAU || k in ROI_CHUOI || k in setOf("tx", "dam", "nghieng", "src")

    /**
     * Only real numbers pass. A numeric string such as "1" returns null.
     */
    fun laSo(v: Any?): Double? = when (v) {
        is Number -> v.toDouble()
        else -> null
    }

    fun sachChu(s: String, tran: Int, nhieuDong: Boolean): Boolean {
        // Length is counted in code points, so a character outside the BMP counts as one.
        val u = s.codePoints().toArray()
        if (u.isEmpty() || u.size > tran) return false
        return u.all { c ->
            val ok1 = c >= 0x20 && c != 0x7F && c !in 0x80..0x9F && c != 0x2028 && c != 0x2029
            // Newline (0x0A) passes only when nhieuDong is true. <, >, & and # are always
            // rejected.
            !(!ok1 && !(nhieuDong && c == 0x0A)) && "<>&#".indexOf(c.toChar()) < 0
        }
    }

    fun sachChuDong(s: String): Boolean {
        // Each line must be non-empty, so a blank line or a trailing newline fails. A \r left on a
        // line is rejected as a control character.
        val ds = s.split("\n")
        return ds.size <= 3 && ds.all { sachChu(it, 120, false) }
    }

    /** Trả về (giá trị đã chuẩn hoá, lỗi). */
    fun kiemGiaTri(k: String, v: Any?): Pair<Any?, String?> {
        SO[k]?.let { (lo, hi) ->
            val n = laSo(v)
            return if (n == null || !n.isFinite() || n < lo || n > hi)
                null to "$k ngoài ${lo}–${hi} (hoặc không phải số hữu hạn)"
            else n to null
        }
        if (k in MAU) {
            val s = v as? String
            // Stored lowercase, so equal colours compare equal as strings.
            return if (s == null || !s.matches(Regex("^#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?$")))
                null to "$k phải #RRGGBB hoặc #RRGGBBAA"
            else s.lowercase() to null
        }
        when (k) {
            "tx" -> return if (v is String && sachChuDong(v)) v to null
            else null to "tx rỗng, quá 3 dòng, dòng quá 120 ký tự, có ký tự điều khiển hoặc có < > & #"
            "dam", "nghieng" -> return when {
                v is Boolean -> v to null
                // "on"/"off" được chuẩn hoá về Boolean.
                v == "on" || v == "off" -> (v == "on") to null
                else -> null to "$k chỉ true|false (on|off)"
            }
            "neo" -> return if (v is String && v in NEO) v to null else null to "neo không hợp lệ"
            "src" -> return if (v is String && v.matches(Regex("^[0-9a-f]{64}$"))) v to null
            else null to "src phải là sha256 (64 hex thường)"
            "anim", "font", "style" -> return if (v is String && v.matches(Regex("^[A-Za-z0-9_-]{1,60}$"))) v to null
            else null to "$k không hợp lệ"
            "canh" -> return if (v is String && v in CANH_CHU) v to null else null to "canh không hợp lệ"
        }
        return null to "khoá kf \"$k\" không có"
    }

    /** Sắp xếp mốc theo t (giữ thứ tự gốc khi bằng nhau); mốc trùng t thì mốc sau thắng. */
    fun gop(ms: List<JSONObject>): List<JSONObject> {
        // A missing or non-numeric t sorts as 0.0. The input index breaks ties, so the later of
        // two equal t sorts last.
        val sorted = ms.withIndex().sortedWith(compareBy({ laSo(it.value.opt("t")) ?: 0.0 }, { it.index }))
            .map { it.value }
        val r = ArrayList<JSONObject>()
        for (m in sorted) {
            val l = r.lastOrNull()
            // The later mốc replaces the earlier one whole, so keys found only in the earlier mốc
            // are lost.
            if (l != null && laSo(l.opt("t")) == laSo(m.opt("t"))) r[r.size - 1] = m
            else r.add(m)
        }
        return r
    }

    /**
     * Chuẩn hoá mảng kf của một item, khoá theo loại item.
     * Trả (mảng mốc {t,…,ease?} đã sắp xếp+dedupe, null) hoặc (null, lỗi).
     */
    fun chuanHoa(loai: String, raw: JSONArray): Pair<List<JSONObject>?, String?> {
        val cho = THEO_LOAI[loai] ?: return null to "item loại «$loai» không có kf (chỉ chữ/sub/hình/video/sticker)"
        // The count is checked before any mốc is read, so an oversized array fails with no per-mốc
        // error.
        if (raw.length() > MOC_TOI_DA) return null to "tối đa 600 mốc kf mỗi item (có ${raw.length()})"
        val out = ArrayList<JSONObject>()
        for (i in 0 until raw.length()) {
            val m = raw.opt(i) as? JSONObject ?: return null to "mốc ${i + 1} không phải object"
            val t = laSo(m.opt("t"))
            if (t == null || !t.isFinite() || t < 0.0 || t > TRAN_GIAY)
                return null to "mốc ${i + 1}: t phải là số giây 0–36000"
            val mo = JSONObject().put("t", t)
            val keys = m.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                if (k == "t") continue
                val v = m.opt(k)
                if (k == "m") {
                    if (v is String && v.matches(Regex("^[a-z0-9-]{1,20}:(vao|ra|lap)$"))) mo.put("m", v)
                    else return null to "mốc ${i + 1}: m phải dạng <preset>:<vao|ra|lap>"
                    continue
                }
                if (k == "ease") {
                    val e = EASE_CH[v as? String]
                        ?: return null to "mốc ${i + 1}: ease ∈ linear|in|out|inout|hold (hoặc ease-in|ease-out|ease-in-out)"
                    // Linear is the default and is not stored. A mốc without ease interpolates
                    // linearly.
                    if (e != "linear") mo.put("ease", e)
                    continue
                }
                if (k !in cho) {
                    return null to if (laKhoa(k))
                        "mốc ${i + 1}: khoá \"$k\" không dùng được cho item «$loai»"
                    else "mốc ${i + 1}: khoá lạ \"$k\""
                }
                val (gv, e) = kiemGiaTri(k, v)
                if (e != null) return null to "mốc ${i + 1}: $e"
                mo.put(k, gv)
            }
            // t, ease and m alone do not count. Each mốc must set at least one property.
            if (mo.keys().asSequence().none { it != "t" && it != "ease" && it != "m" })
                return null to "mốc ${i + 1}: cần ít nhất một khoá thuộc tính ngoài t/ease"
            out.add(mo)
        }
        // Error numbers are 1-based input positions. Sorting and dedupe happen only after every
        // mốc is valid.
        return gop(out) to null
    }

    // ============================ nội suy thời gian ============================

    fun ease(e: String, u: Double): Double = when (EASE_CH[e] ?: e) {
        "in" -> u * u
        "out" -> 1.0 - (1.0 - u) * (1.0 - u)
        "inout" -> 3.0 * u * u - 2.0 * u * u * u
        else -> u
    }

    fun rgba(s: String): DoubleArray {
        val c = s.drop(1)
        fun h(i: Int): Double = c.substring(i, i + 2).toIntOrNull(16)?.toDouble() ?: 0.0
        return doubleArrayOf(h(0), h(2), h(4), if (c.length == 8) h(6) else 255.0)
    }

    /** Làm tròn rồi kẹp về 0–255. */
    private fun clampByte(x: Double): Int = min(255.0, max(0.0, floor(0.5 + x))).toInt()
    fun hex(c: DoubleArray): String {
        val a = clampByte(c[3])
        // Alpha that rounds to 255 is dropped, so an opaque blend comes back as #rrggbb.
        return if (a == 255) "#%02x%02x%02x".format(clampByte(c[0]), clampByte(c[1]), clampByte(c[2]))
        else "#%02x%02x%02x%02x".format(clampByte(c[0]), clampByte(c[1]), clampByte(c[2]), a)
    }

    /** Gom các mốc kf của item theo khoá, bỏ t/ease/m; boTx bỏ cả tx. */
    fun parse(item: JSONObject, boTx: Boolean = false): List<Key> {
        val raw = item.optJSONArray("kf") ?: return emptyList()
        val objects = ArrayList<JSONObject>()
        for (i in 0 until raw.length()) raw.optJSONObject(i)?.let { objects.add(it) }
        // Unlike chuanHoa, this skips non-object entries and mốc without a finite t instead of
        // failing.
        val ms = gop(objects.filter { laSo(it.opt("t"))?.isFinite() == true })
        if (ms.isEmpty()) return emptyList()
        val ks = LinkedHashSet<String>()
        for (m in ms) m.keys().forEach { k ->
            if (k != "t" && k != "ease" && k != "m" && !(boTx && k == "tx")) ks.add(k)
        }
        return ks.sorted().mapNotNull { k ->
            val times = ArrayList<Double>(); val vals = ArrayList<Val>(); val eases = ArrayList<String>()
            for (m in ms) {
                if (!m.has(k)) continue
                val v: Val = when (val raw = m.opt(k)) {
                    is Boolean -> Val.B(raw)
                    is Number -> Val.N(raw.toDouble())
                    is String -> Val.S(raw)
                    else -> continue  // giá trị khác: bỏ qua (không nội suy được)
                }
                times.add(laSo(m.opt("t")) ?: 0.0); vals.add(v); eases.add(m.optString("ease", ""))
            }
            if (times.isEmpty()) null
            else Key(k, times, vals, eases, item.has(if (k == "tx") "t" else k))
        }
    }

    /** Giá trị của khoá tại t (giây); null nếu t không hữu hạn hoặc trước mốc đầu. */
    fun chon(key: Key, t: Double): Val? {
        if (t.isNaN() || t.isInfinite() || t < key.ts[0]) return null
        var lo = 0; var hi = key.ts.size
        // Upper-bound search: lo ends at the first mốc with ts > t, so i is the last mốc with ts
        // <= t. Example: ts [0, 2, 5] and t = 3 give lo = 2 and i = 1.
        while (lo < hi) { val mid = (lo + hi) / 2; if (key.ts[mid] > t) hi = mid else lo = mid + 1 }
        val i = lo - 1
        // At or after the last mốc, the last value holds.
        if (i >= key.ts.size - 1) return key.vs.last()
        // The ease of the mốc that starts the segment shapes the segment up to the next mốc. gop
        // leaves no two mốc with equal t, so the divisor is never zero. Example: ts 2 and 5 with t
        // = 3 give u = 1/3.
        val u = if (key.es[i] == "hold") 0.0 else ease(key.es[i], (t - key.ts[i]) / (key.ts[i + 1] - key.ts[i]))
        val (a, b) = key.vs[i] to key.vs[i + 1]
        return when {
            a is Val.N && b is Val.N ->
                Val.N(if (key.es[i] == "hold") a.v else a.v + (b.v - a.v) * u)
            a is Val.S && b is Val.S && key.k in MAU -> {
                if (key.es[i] == "hold") a else {
                    val ca = rgba(a.v); val cb = rgba(b.v)
                    // Channels blend on a 0–255 scale, with alpha 255 when the colour has none.
                    // Example: #000000 to #ff0000 at u = 0.5 gives red 127.5, which rounds to 128,
                    // so the result is #800000.
                    Val.S(hex(DoubleArray(4) { k -> ca[k] + (cb[k] - ca[k]) * u }))
                }
            }
            else -> a  // chữ (tx/anim/font…): đổi tức thì, không chuyển mượt
        }
    }

    /**
     * Như [chon], nhưng trước mốc đầu: khoá không có giá trị gốc trên item lấy giá trị mốc đầu.
     */
    fun chonVe(key: Key, t: Double): Val? {
        val v = chon(key, t)
        if (v != null) return v
        // An item field that already exists keeps its own value before the first mốc.
        if (key.coGoc || t.isNaN() || t.isInfinite()) return null
        return key.vs[0]
    }

    /**
     * Nội suy cả item tại t (giây) → giá trị các khoá có kf, theo tên field trong item (khoá kf
     * `tx` ↔ field `t`). Trước mốc đầu: field có sẵn trên item giữ giá trị gốc, còn lại lấy mốc đầu.
     */
    fun gia(item: JSONObject, t: Double): Map<String, Any> {
        val out = LinkedHashMap<String, Any>()
        if (t.isNaN() || t.isInfinite()) return out
        for (key in parse(item)) {
            val ten = if (key.k == "tx") "t" else key.k
            val v = chon(key, t)
                ?: if (item.has(ten)) null
                   else key.vs[0]
            when (v) {
                is Val.N -> out[ten] = v.v
                is Val.S -> out[ten] = v.v
                is Val.B -> out[ten] = v.v
                null -> item.opt(ten)?.let { out[ten] = it }  // giữ giá trị gốc của item
            }
        }
        return out
    }

    sealed class Val {
        data class N(val v: Double) : Val()
        data class S(val v: String) : Val()
        data class B(val v: Boolean) : Val()
    }
    data class Key(
        val k: String,
        val ts: List<Double>,
        val vs: List<Val>,
        val es: List<String>,
        /** item có sẵn field gốc cho khoá này. */
        val coGoc: Boolean
    )
}
