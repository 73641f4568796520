/*
 * Validates and applies the agent's subtitle-item commands, where an item is a JSON object with
 * "loai" set to "sub" and a "dong" array of timed lines. kiem checks a verb and its arguments,
 * routing to kiemKV for item keys, to kiemKVDong for single-line keys and to parseAll and kiemDong
 * for whole arrays. moi, gopKhoa and gopAnimTheo write item fields into a JSONObject. suaDong
 * applies a line verb to a copy of the current lines and re-checks the result with kiemDong. The
 * writers turn unparsable numbers into fallback values instead of failing, so range checks live
 * only in the kiem functions.
 */
package com.selvalio.ags.ui.xvid

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Sub-command chuyên biệt của agent:
 *
 *  - Dòng thoại = 1 ITEM phụ đề (loại "sub") trên canh: JSON riêng
 *    {loai:"sub", neo, x, y, co, mau, nen, dong:[{t0,t1,t}], ...}.
 *  - set-all NHẬN CHỈ mảng dòng thoại.
 *    Trần cứng 200KB/lệnh.
 */
object AgsvSubLenh {

    /**
     * Upper bound in seconds for t1 in kiemDong and for t0/t1 in kiemKVDong; the error texts
     * hardcode 36000 and 2000, so they must change together with these constants.
     */
    const val XC_TOI_DA: Double = 36000.0
    const val DONG_TOI_DA: Int = 2000
    /**
     * Compared against the UTF-8 byte length of the set-all argument in kiem, before any JSON
     * parsing.
     */
    private const val ARGS_TOI_DA_SET_ALL: Int = 200 * 1024

    /**
     * Three significant digits in US locale: 1.5 gives "1.50", 0.0 gives "0.00", and 1234.5
     * switches to "1.23e+03".
     */
    private fun g(v: Double): String =
        String.format(Locale.US, "%.3g", v)

    /**
     * Kiểm mảng dòng: số dòng tối đa, thời gian (0 ≤ t0 < t1 ≤ 36000),
     * chữ sạch, không chồng nhau. Trả (dòng - sắp theo t0, lỗi-hoặc-null).
     */
    fun kiemDong(vao: List<AgsvSub.Dong>): Pair<List<AgsvSub.Dong>, String?> {
        // The size check runs first; on failure the input comes back unsorted together with the
        // message.
        if (vao.size > DONG_TOI_DA) return vao to "tối đa 2000 dòng phụ đề"
        // Stops at the first bad line and reports its 1-based position in input order.
        vao.forEachIndexed { i, d ->
            if (!d.t0.isFinite() || !d.t1.isFinite() || d.t0 < 0 ||
                d.t1 > XC_TOI_DA || d.t1 <= d.t0) {
                // isFinite is required because NaN fails every comparison, so a NaN t0 or t1 would
                // otherwise pass the range test.
                return vao to "dòng ${i + 1}: cần 0 ≤ t0 < t1 ≤ 36000 giây"
            }
            if (!AgsvLenhKiem.sachChuDong(d.t)) {
                return vao to
                    "dòng ${i + 1}: chữ rỗng, quá 3 dòng, dòng quá 120 ký tự, " +
                        "có ký tự điều khiển hoặc có < > & #"
            }
        }
        // Sorts by t0, and the original index keeps lines with equal starts in input order.
        val ds = vao.withIndex().sortedWith(compareBy({ it.value.t0 }, { it.index }))
            .map { it.value }
        // Checking neighbours is enough after the sort: each line then starts no earlier than the
        // previous one ends, and t0 < t1, so no two lines overlap. Touching is allowed: [0–2] then
        // [2–3] passes, while [0–2] then [1.5–3] gives "dòng 2 (1.50–3.00) chồng dòng 1
        // (0.00–2.00)" with positions taken from the sorted order.
        for (i in 1 until ds.size) if (ds[i].t0 < ds[i - 1].t1)
            return ds to "dòng ${i + 1} (${g(ds[i].t0)}–${g(ds[i].t1)}) chồng " +
                "dòng $i (${g(ds[i - 1].t0)}–${g(ds[i - 1].t1)})"
        // The returned list is the sorted one, so callers store lines in time order.
        return ds to null
    }

    /** Parse & kiểm mảng dòng nhận vào. */
    fun parseAll(s: String): Pair<List<AgsvSub.Dong>, String?> {
        val sai = "sub line set-all cần MỘT mảng JSON [{\"t0\":..,\"t1\":..,\"t\":\"..\"}…] " +
            "(khoá lạ bị từ chối)"
        // Any parse failure, including valid JSON that is not an array, returns an empty list and
        // one generic message.
        val arr = runCatching { JSONArray(s) }.getOrNull() ?: return emptyList<AgsvSub.Dong>() to sai
        val out = ArrayList<AgsvSub.Dong>()
        for (i in 0 until arr.length()) {
            // Elements that are not objects are rejected.
            val m = arr.opt(i) as? JSONObject ?: return emptyList<AgsvSub.Dong>() to sai
            // Only the keys t0, t1 and t are allowed; a missing key is caught below.
            if (!m.keys().asSequence().all { it == "t0" || it == "t1" || it == "t" })
                return emptyList<AgsvSub.Dong>() to sai
            // A timestamp must be a JSON number: a quoted "1.5" fails the cast and is rejected.
            val a = (m.opt("t0") as? Number)?.toDouble()
            val b = (m.opt("t1") as? Number)?.toDouble()
            val t = m.opt("t") as? String
            if (a == null || b == null || t == null) return emptyList<AgsvSub.Dong>() to sai
            out.add(AgsvSub.Dong(a, b, t))
        }
        // Range, text and overlap checks are delegated, and the result comes back sorted.
        return kiemDong(out)
    }

    /** Kiểm khoá:giá trị của sub set / sub add. */
    fun kiemKV(kv: List<String>, add: Boolean): String? {
        // Records seen keys so a repeated key is rejected.
        val thay = HashSet<String>()
        for (a in kv) {
            val (k, v) = AgsvLenhKiem.tach(a) ?: return "tham số phải dạng khoá:giá trị"
            if (k.isEmpty()) return "tham số phải dạng khoá:giá trị"
            if (!thay.add(k)) return "khoá $k lặp"
            when (k) {
                "x", "y", "co", "mau", "neo", "anim", "canh", "font", "style" ->
                    AgsvLenhKiem.kiemMotKhoa(k, v)?.let { return it }
                "so_tu" -> if (!(v.toIntOrNull()?.let { it in 0..20 && it.toString() == v } == true))
                    return "so_tu là số nguyên 0–20 (0 = cả dòng, 1 = từng từ)"
                "anim_theo" -> if (v !in setOf("cum", "tu", "chu"))
                    return "anim_theo chỉ cum|tu|chu"
                "anim_tre" -> if (AgsvLenhKiem.so(v, 0.0, 1.0) == null)
                    return "anim_tre ngoài 0–1 giây"
                "wrap" -> if (v != "on" && v != "off") return "wrap chỉ on|off"
                "rong_wrap" -> if (AgsvLenhKiem.so(v, 0.2, 1.0) == null)
                    return "rong_wrap ngoài 0,2–1 (bề rộng tối đa theo khung)"
                "nen" -> if (v != "none" && !AgsvLenhKiem.re("^#[0-9A-Fa-f]{6}$", v))
                    return "nen phải #RRGGBB hoặc none"
                "nen_op" -> if (AgsvLenhKiem.so(v, 0.0, 1.0) == null) return "nen_op ngoài 0–1"
                "id" -> if (!(add && AgsvLenhKiem.laIdMoi(v)))
                    return "id: chỉ dùng với sub add, dạng id offline"
                else -> return "sub không có khoá $k (chỉ x y co mau font style anim neo canh " +
                    "so_tu anim_theo anim_tre wrap rong_wrap nen nen_op; nội dung theo dòng " +
                    "— dùng sub line)"
            }
        }
        // add may have no keys and fall back to the defaults in moi; set must change something.
        if (!add && kv.isEmpty()) return "sub set cần ít nhất một khoá:giá trị"
        return null
    }

    /** Khoá 1 dòng phụ đề: t0/t1 (giây) + t (chữ). */
    fun kiemKVDong(kv: List<String>, du: Boolean): String? {
        val thay = HashSet<String>()
        // These start at 0.0 but are compared only when both keys were given.
        var t0 = 0.0
        var t1 = 0.0
        for (a in kv) {
            val p = AgsvLenhKiem.tach(a)
                ?: return "tham số phải dạng khoá:giá trị"
            val (k, v) = p
            if (!thay.add(k)) return "khoá $k lặp"
            when (k) {
                "t0", "t1" -> {
                    val d = AgsvLenhKiem.so(v, 0.0, XC_TOI_DA)
                        ?: return "$k ngoài 0–36000 giây"
                    if (k == "t0") t0 = d else t1 = d
                }
                "t" -> if (!AgsvLenhKiem.sachChuDong(v))
                    return "t rỗng, quá 3 dòng, dòng quá 120 ký tự, có ký tự điều khiển hoặc có < > & #"
                else -> return "dòng sub chỉ có t0 t1 t"
            }
        }
        // With only one of t0/t1 given, ordering against the stored value is checked later by
        // kiemDong inside suaDong.
        if ("t0" in thay && "t1" in thay && t1 <= t0) return "t1 phải lớn hơn t0"
        // Unknown and repeated keys are already rejected, so set equality here means all three
        // keys are present.
        if (du && thay != setOf("t0", "t1", "t")) return "sub line add cần đủ t0: t1: t:"
        if (!du && thay.isEmpty()) return "sub line set <n> cần ít nhất một trong t0: t1: t:"
        return null
    }

    /**
     * Accepts only canonical integers from 1 to DONG_TOI_DA, e.g. "3" but not "03" or "0".
     */
    fun chiSo(s: String): Boolean = s.toIntOrNull()?.let { it in 1..DONG_TOI_DA && it.toString() == s } == true

    /** Verb sub: verb + -element + tham số. */
    fun kiem(verb: String, el: String, a: List<String>): String? = when (verb) {
        "sub.add" -> {
            // tachAtDur splits at:/dur: away from the other arguments; when ad.co holds, only
            // ad.rest is checked as item keys.
            val ad = AgsvLenhKiem.tachAtDur(a)
            // An error from tachAtDur wins; otherwise the at:/dur: form forbids an element, and
            // the plain form needs a canh element.
            ad.err ?: if (ad.co) {
                // Phụ đề XUYÊN CẢNH: element phải RỖNG.
                if (el.isNotEmpty()) "sub add at:/dur: tạo phụ đề xuyên cảnh — không dùng -element"
                else AgsvLenhKiem.xcAtDur(ad.at, ad.dur).err ?: kiemKV(ad.rest, true)
            } else if (AgsvLenhKiem.laCanh(el)) kiemKV(a, true)
            else "sub add cần -element:canh[n] (hoặc at:<t0> dur:<giây> cho xuyên cảnh, không element)"
        }
        else -> if (!AgsvLenhKiem.laItem(el)) "${verb.replace('.', ' ')} cần -element:i<N> (id của item sub)"
        else when (verb) {
            "sub.line.add" -> kiemKVDong(a, true)
            "sub.line.set" -> if (a.size >= 2 && chiSo(a[0])) kiemKVDong(a.drop(1), false)
                else "sub line set <n> [t0:..] [t1:..] [t:..] (n từ 1)"
            "sub.line.del" -> if (a.size == 1 && (a[0] == "all" || chiSo(a[0]))) null
                else "sub line del <n>|all (n từ 1)"
            "sub.line.set-all" -> if (a.size != 1)
                "sub line set-all '<json mảng dòng>' (đúng 1 tham số)"
            else if (a[0].toByteArray(Charsets.UTF_8).size > ARGS_TOI_DA_SET_ALL)
                "mảng dòng quá lớn (≤200KB)"
            else parseAll(a[0]).second
            "sub.set" -> kiemKV(a, false)
            "sub.ls" -> if (a.isEmpty()) null else "sub ls không có tham số"
            else -> "verb \"$verb\" không nằm trong danh sách trắng"
        }
    }

    // ═════════════════════ GHI ═════════════════════

    /** Dựng item sub mặc định rồi gộp các khoá người gọi khai. */
    fun moi(kv: Map<String, String>): JSONObject {
        // Defaults: anchor "b", x 0.5, y 0.9, size 0.045, white text, black background at opacity
        // 0.55, and no lines.
        val o = JSONObject().put("loai", "sub").put("neo", "b")
            .put("x", 0.5).put("y", 0.9).put("co", 0.045)
            .put("mau", "#ffffff")
            .put("nen", JSONObject().put("mau", "#000000").put("op", 0.55))
            .put("dong", JSONArray())
        // sub mặc định BẬT wrap nếu người gọi không khai.
        val kv2 = kv.toMutableMap()
        // wrap defaults to on, but a value from the caller is kept.
        if (kv2["wrap"] == null) kv2["wrap"] = "on"
        // The copy is merged so the caller's map is not modified.
        gopKhoa(o, kv2)
        return o
    }

    /** anim_theo → (don_vi, tre); không có anim_theo thì chỉ đổi tre khi đang tu/chu. */
    fun gopAnimTheo(it: JSONObject, kv: Map<String, String>) {
        // Without anim_theo only the delay can change; see below.
        val theo = kv["anim_theo"]
        if (theo == null) {
            // Còn anim_tre riêng + chế độ sẵn tu/chu → chỉ đổi TRỄ.
            kv["anim_tre"]?.let { v ->
                val dv = it.opt("don_vi") as? String
                // A lone anim_tre is ignored unless don_vi is already "tu" or "chu".
                if (dv == "tu" || dv == "chu") it.put("tre", v.toDoubleOrNull() ?: 0.0)
            }
            return
        }
        // All three keys are cleared so that switching mode leaves no stale values.
        it.remove("anim_theo"); it.remove("don_vi"); it.remove("tre")
        // "cum" means no per-unit animation, so don_vi and tre stay absent.
        if (theo == "cum") return
        // Without anim_tre, "tu" gets tre 0.08 and "chu" gets 0.03.
        val macDinh = if (theo == "chu") 0.03 else 0.08
        it.put("don_vi", theo)
        it.put("tre", kv["anim_tre"]?.toDoubleOrNull() ?: macDinh)
    }

    fun gopKhoa(it: JSONObject, kv: Map<String, String>) {
        // These string keys are copied as given.
        for (k in listOf("font", "style", "anim", "neo", "canh")) kv[k]?.let { s -> it.put(k, s) }
        kv["so_tu"]?.let { s -> it.put("so_tu", s.toIntOrNull() ?: 0) }
        gopAnimTheo(it, kv)
        // Stored as a boolean: only "on" gives true.
        kv["wrap"]?.let { s -> it.put("wrap", s == "on") }
        kv["rong_wrap"]?.let { s -> it.put("rong_wrap", s.toDoubleOrNull() ?: 0.9) }
        for (k in listOf("x", "y", "co")) kv[k]?.let { s -> it.put(k, s.toDoubleOrNull() ?: 0.0) }
        // Colours are lowercased so stored values compare consistently.
        kv["mau"]?.let { s -> it.put("mau", s.lowercase()) }
        if (kv["nen"] != null || kv["nen_op"] != null) {
            // The existing background object is reused, so setting only nen_op keeps its colour.
            val nen = (it.opt("nen") as? JSONObject)
                ?: JSONObject().put("mau", "#000000").put("op", 0.55)
            // "none" only sets op to 0 and keeps the colour; nen_op is applied afterwards, so
            // nen:none with nen_op:0.4 ends at 0.4.
            kv["nen"]?.let { s -> if (s == "none") nen.put("op", 0.0) else nen.put("mau", s.lowercase()) }
            kv["nen_op"]?.let { s -> nen.put("op", s.toDoubleOrNull() ?: 0.0) }
            it.put("nen", nen)
        }
    }

    fun ghiDong(it: JSONObject, ds: List<AgsvSub.Dong>) {
        // Replaces the whole dong array.
        it.put("dong", J.arr(ds.map { d -> JSONObject().put("t0", d.t0).put("t1", d.t1).put("t", d.t) }))
    }

    /** Áp 1 verb dòng thoại lên mảng đang có; trả mảng mới hoặc lỗi. */
    fun suaDong(verb: String, a: List<String>, hien: List<AgsvSub.Dong>): Pair<List<AgsvSub.Dong>?, String?> {
        // Edits a copy; hien is not changed, even when an error is returned.
        val ds = hien.toMutableList()
        when (verb) {
            "sub.line.add" -> {
                // Missing t0 and t1 both become 0.0, which kiemDong rejects because t1 must exceed
                // t0.
                val m = kv(a)
                ds.add(AgsvSub.Dong(m["t0"]?.toDoubleOrNull() ?: 0.0, m["t1"]?.toDoubleOrNull() ?: 0.0,
                    m["t"] ?: ""))
            }
            "sub.line.set" -> {
                // n is 1-based; an unparsable value becomes 0 and fails the range check.
                val n = a[0].toIntOrNull() ?: 0
                if (n !in 1..ds.size) return null to "không có dòng $n (đang có ${ds.size} dòng)"
                val m = kv(a.drop(1))
                val cu = ds[n - 1]
                // Only the fields that were given are replaced.
                ds[n - 1] = cu.copy(
                    t0 = m["t0"]?.let { it.toDoubleOrNull() ?: 0.0 } ?: cu.t0,
                    t1 = m["t1"]?.let { it.toDoubleOrNull() ?: 0.0 } ?: cu.t1, t = m["t"] ?: cu.t)
            }
            "sub.line.del" -> if (a[0] == "all") ds.clear() else {
                // Same 1-based lookup as for set.
                val n = a[0].toIntOrNull() ?: 0
                if (n !in 1..ds.size) return null to "không có dòng $n (đang có ${ds.size} dòng)"
                ds.removeAt(n - 1)
            }
            "sub.line.set-all" -> {
                // set-all replaces every existing line.
                val (a2, err) = parseAll(a[0])
                if (err != null) return null to err
                ds.clear(); ds.addAll(a2)
            }
            else -> return null to "lệnh sub lạ"
        }
        // The whole list is checked again, so an edit that creates an overlap fails. Because the
        // result is sorted, line numbers can shift after an add or set.
        val (dongMoi, err) = kiemDong(ds)
        return if (err == null) dongMoi to null else null to err
    }

    /**
     * Malformed pairs are dropped, and toMap keeps the last value for a repeated key.
     */
    private fun kv(x: List<String>): Map<String, String> =
        x.mapNotNull { AgsvLenhKiem.tach(it) }.toMap()
}
