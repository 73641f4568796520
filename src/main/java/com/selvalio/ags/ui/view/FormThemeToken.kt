/*
 * Validates and parses JSON theme tokens into FormTheme values, and computes gradient end points.
 * parse turns raw text into a JSONObject, and parseObj reads the three fills and the required
 * numbers, returning null as soon as one is missing. It then hands the built theme to soi, which
 * checks every field against fixed sets and ranges and returns either the same instance or null.
 * parseList runs parseObj on each entry of `muc` and attaches an error string wherever no theme
 * results. The object holds no mutable state, so calls need no particular order.
 */
package com.selvalio.ags.ui.view

import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object FormThemeToken {

    /**
     * Fixed whitelists that soi matches exactly, so the case of each value matters.
     */
    private val MODES = setOf("sang", "toi")
    private val FONTS = setOf("serif", "sans", "mono", "rounded")
    private val IMG_FIT = setOf("cover", "contain", "lap")
    private val IMG_POS = setOf("giua", "tren", "duoi", "trai", "phai")

    /** hex "#rrggbb" (7 ký tự: '#' rồi 6 chữ số hex chữ thường). */
    fun hex(s: String): Boolean =
        s.length == 7 && s[0] == '#' && s.drop(1).all { it in '0'..'9' || it in 'a'..'f' }

    /** Tên theme: [a-z0-9][a-z0-9-]*, tối đa 64 ký tự. */
    fun tenHopLe(s: String): Boolean =
        s.isNotEmpty() && s.length <= 64 && s[0].let { (it.isLetterOrDigit() && it.code < 128 && !it.isUpperCase()) } &&
            s.all { (it.isLetterOrDigit() && it.code < 128 && !it.isUpperCase()) || it == '-' }

    /** Lớp tô có hợp lệ không? */
    fun fillOK(f: FormFill): Boolean {
        // An empty colour list passes this check, which leaves the size rules below to reject it.
        if (!f.mau.all { hex(it) }) return false
        // A "linear" fill with a null goc is treated as -1, so it fails the 0..360 range check.
        return when (f.k) {
            "solid" -> f.mau.size == 1
            "linear" -> f.mau.size in 2..4 && (f.goc ?: -1) in 0..360
            "radial" -> f.mau.size in 2..4
            else -> false
        }
    }

    /** Soi token: trả bản hợp lệ hoặc null. Mọi miền +
     *  kiểm HÌNH-NỀN: ảnh = rỗng hoặc "nen.jpg"; ảnh-phụ ∈ {cover,contain,lap};
     *  ảnh-vị-trí ∈ {giua,tren,duoi,trai,phai}; phu-mau = hex; phu-do ∈0.35–0.95. */
    fun soi(t: FormTheme): FormTheme? {
        // Checks stop at the first failure, and a passing theme is returned as the same object.
        if (!tenHopLe(t.ten)) return null
        if (t.cheDo !in MODES) return null
        if (!fillOK(t.nen) || !fillOK(t.the) || !fillOK(t.nhan)) return null
        if (!listOf(t.chu, t.chuPhu, t.chuTrenNhan, t.loi, t.vienMau).all { hex(it) }) return null
        // Each of the four values must lie in 0..28, with both ends allowed.
        if (!listOf(t.boForm, t.boThe, t.boO, t.boNut).all { it in 0..28 }) return null
        if (t.vienDay !in 0..3) return null
        // The Double ranges are closed, so for example 0.55 and 1.0 both pass.
        if (t.theTrong !in 0.55..1.0) return null
        if (t.coCauHoi !in 15..26) return null
        if (t.kieuChu !in FONTS) return null
        if (t.doNoi !in 0.0..1.0) return null
        if (t.khoang !in 0.8..1.4) return null
        // A null moTa counts as length 0, so it is accepted.
        if ((t.moTa?.length ?: 0) > 200) return null
        val anh = t.anh
        // The image fields are only checked when anh is non-empty; otherwise their values are
        // ignored.
        if (!anh.isNullOrEmpty()) {
            if (anh != "nen.jpg") return null
            if (t.anhPhu !in IMG_FIT) return null
            if (t.anhViTri !in IMG_POS) return null
            // A missing phuMau or phuDo rejects the theme only on this image path.
            if (!hex(t.phuMau ?: return null)) return null
            if ((t.phuDo ?: return null) !in 0.35..0.95) return null
        }
        return t
    }

    // ── Parse token ──────────────────────────────────────────────────
    private fun parseFill(o: JSONObject?): FormFill? {
        o ?: return null
        val k = o.optString("k", "")
        // goc is null when the key is absent or JSON null; a non-numeric value becomes -1, which
        // fillOK rejects for linear fills.
        val goc = if (o.has("goc") && !o.isNull("goc")) o.optInt("goc", -1) else null
        val arr = o.optJSONArray("mau") ?: return null
        // Array items that are missing or not strings still yield strings here, and hex then
        // rejects them.
        val mau = (0 until arr.length()).map { arr.optString(it, "") }
        return FormFill(k, goc, mau)
    }
    private fun reqInt(o: JSONObject, key: String): Int? =
        if (o.has(key) && !o.isNull(key)) runCatching { o.getInt(key) }.getOrNull() else null
    private fun reqDouble(o: JSONObject, key: String): Double? =
        if (o.has(key) && !o.isNull(key)) runCatching { o.getDouble(key) }.getOrNull() else null
    /**
     * An empty string is treated like an absent key and becomes null.
     */
    private fun optStr(o: JSONObject, key: String): String? =
        if (o.has(key) && !o.isNull(key)) o.optString(key, "").takeIf { it.isNotEmpty() } else null

    /** Xây rồi SOI 1 object theme (token), null khi thiếu trường/lỗi. */
    fun parseObj(j: JSONObject): FormTheme? {
        val nen = parseFill(j.optJSONObject("nen")) ?: return null
        val the = parseFill(j.optJSONObject("the")) ?: return null
        val nhan = parseFill(j.optJSONObject("nhan")) ?: return null
        // Each `?: return null` leaves parseObj before the theme is built; String fields default
        // to "" and are rejected later by soi.
        val t = FormTheme(
            ten = j.optString("ten", ""), moTa = if (j.has("mo_ta") && !j.isNull("mo_ta")) j.optString("mo_ta", "") else null,
            cheDo = j.optString("che_do", ""),
            nen = nen, the = the, nhan = nhan,
            chu = j.optString("chu", ""), chuPhu = j.optString("chu_phu", ""),
            chuTrenNhan = j.optString("chu_tren_nhan", ""), loi = j.optString("loi", ""),
            vienMau = j.optString("vien_mau", ""),
            boForm = reqInt(j, "bo_form") ?: return null, boThe = reqInt(j, "bo_the") ?: return null,
            boO = reqInt(j, "bo_o") ?: return null, boNut = reqInt(j, "bo_nut") ?: return null,
            vienDay = reqInt(j, "vien_day") ?: return null, theTrong = reqDouble(j, "the_trong") ?: return null,
            coCauHoi = reqInt(j, "co_cau_hoi") ?: return null, kieuChu = j.optString("kieu_chu", ""),
            doNoi = reqDouble(j, "do_noi") ?: return null, khoang = reqDouble(j, "khoang") ?: return null,
            anh = optStr(j, "anh"), anhPhu = optStr(j, "anh_phu"), anhViTri = optStr(j, "anh_vi_tri"),
            phuMau = optStr(j, "phu_mau"), phuDo = reqDouble(j, "phu_do"),
        )
        return soi(t)
    }

    /** Chuỗi JSON → FormTheme đã soi; null khi lỗi. */
    fun parse(raw: String): FormTheme? {
        // Malformed JSON yields null instead of throwing.
        val j = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        return parseObj(j)
    }

    /** Đọc danh sách `muc`: bỏ dòng có tên không hợp lệ; dòng không có theme
     *  hợp lệ mang `loi` thay cho theme. */
    fun parseList(raw: String): List<FormThemeMuc> {
        // Unparsable text or a missing `muc` array gives an empty list, not null.
        val j = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyList()
        val arr = j.optJSONArray("muc") ?: return emptyList()
        val out = ArrayList<FormThemeMuc>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped silently.
            val m = arr.optJSONObject(i) ?: continue
            val ten = m.optString("ten", "")
            // Tên không hợp lệ thì bỏ cả dòng.
            if (!tenHopLe(ten)) continue
            // A non-empty `loi` supplied by the entry wins, and then `theme` is not parsed at all.
            var loi: String? = if (m.has("loi") && !m.isNull("loi")) m.optString("loi", "").takeIf { it.isNotEmpty() } else null
            val theme = if (loi == null && m.has("theme") && !m.isNull("theme")) {
                // If `theme` is not an object or fails parseObj, the entry keeps a null theme and
                // gets a local error text.
                m.optJSONObject("theme")?.let { parseObj(it) }
                    .also { if (it == null) loi = "token không hợp lệ" }
            } else {
                if (loi == null) loi = "thiếu dữ liệu"
                null
            }
            val moTa = m.optString("mo_ta", "").take(200)
            // The error field is filled only when theme is null, so each row carries either a
            // theme or an error.
            out.add(FormThemeMuc(ten, moTa, m.optBoolean("cho", false), m.optBoolean("mau", false), m.optBoolean("mac_dinh", false), if (theme == null) (loi ?: "lỗi") else null, theme))
        }
        return out
    }

    /** Đọc `mac_dinh` từ JSON; chuỗi rỗng khi thiếu hoặc lỗi. */
    fun parseMacDinh(raw: String): String =
        runCatching { JSONObject(raw).optString("mac_dinh", "") }.getOrDefault("")

    /** Khi `loi` là "da_du_5", trả danh sách `hien_co` (id, tên, status);
     *  null khi không áp dụng. */
    fun parseDaDu5(raw: String): List<FormThemeHienCo>? {
        val j = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // Null means the case does not apply, which is kept apart from an empty list of existing
        // entries.
        if (j.optString("loi", "") != "da_du_5") return null
        val arr = j.optJSONArray("hien_co") ?: return null
        val out = ArrayList<FormThemeHienCo>(arr.length())
        for (i in 0 until arr.length()) {
            val x = arr.optJSONObject(i) ?: continue
            // Entries without a readable integer id, or with a missing or null ten, are skipped;
            // ten is cut to 60 characters.
            val id = reqInt(x, "id") ?: continue
            if (!x.has("ten") || x.isNull("ten")) continue
            out.add(FormThemeHienCo(id, x.optString("ten", "").take(60), x.optString("status", "")))
        }
        return out
    }

    // ── Toạ độ đổ ────────────────────────────────────────────────────
    // Điểm đầu/cuối của gradient tuyến tính theo góc (độ), toạ độ chuẩn hoá 0–1.
    fun linearPoints(goc: Int): Pair<UnitPointD, UnitPointD> {
        // The two points are opposite ends of a diameter of a circle with radius 0.5 centred at
        // (0.5, 0.5). For example, goc 0 gives (0.5, 1.0) to (0.5, 0.0), and goc 90 gives about
        // (0.0, 0.5) to (1.0, 0.5).
        val r = goc * PI / 180.0
        return Pair(
            UnitPointD(0.5 - 0.5 * sin(r), 0.5 + 0.5 * cos(r)),
            UnitPointD(0.5 + 0.5 * sin(r), 0.5 - 0.5 * cos(r)),
        )
    }

}
