package com.selvalio.ags.agsmem

import java.util.Calendar
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * =============================================================
 * AGSMEM ket-qua — THUẦN LOGIC (không Android, test JVM được).
 *
 *   - Event socket `agsmem:ket-qua`: thiếu id/conv → bỏ; `ok` vắng thì mặc định true.
 *   - ok → "N bản ghi"; có nhánh → "N bản ghi / M nhánh"
 *     (nhánh unique theo topic_id, fallback duong); lỗi → "AGSMem: chắt lỗi — <gọn>".
 *   - Cap ≤ 200 bản ghi/lần · cursor = id lần cuối trang.
 * File này KHÔNG import android.*.
 * =============================================================
 */

object AgsmemKQLogic {

    /** Lỗi GET phân biệt để vỏ xoá/giữ history đúng. */
    sealed class LoadFail {
        /** 401/403. */
        object Forbidden : LoadFail()

        /** Lỗi khác, kèm thông báo `msg`. */
        data class Other(val msg: String) : LoadFail()
    }

    /**
     * Trần hiển thị bản ghi mỗi lần. Chỉ danh sách bản ghi
     * bị CẮT bớt; phần dư trả về qua [capBanGhi].
     */
    const val maxBanGhiHienThi = 200

    // ═══════════════════════════════════════════════════════════
    //  PARSE socket event
    // ═══════════════════════════════════════════════════════════

    /**
     * Parse 1 event. Không phải `agsmem:ket-qua` → null; thiếu
     * id/conv → null (drop, KHÔNG crash). `ok` vắng → true.
     */
    fun parseEvent(o: JSONObject): AgsmemKQ? {
        if (o.optString("type") != "agsmem:ket-qua") return null
        val id = o.optString("id")
        // id comes through optString, so a numeric id keeps its JSON text form rather than going
        // through idString.
        if (id.isBlank()) return null
        val conv = convStr(o.opt("conv")) ?: return null
        // Present but non-boolean or null also defaults to true.
        val ok = if (o.has("ok")) o.optBoolean("ok", true) else true
        // Error text is kept only when ok is false.
        val loiRaw = o.optString("loi").takeIf { it.isNotEmpty() }
        return AgsmemKQ(
            id = id,
            conv = conv,
            ok = ok,
            n = num(o.opt("n")),
            m = num(o.opt("m")),
            soNhanh = num(o.opt("so_nhanh")),
            nhan = o.optString("nhan"),
            loi = if (ok) null else loiRaw,
        )
    }

    // ═══════════════════════════════════════════════════════════
    //  PARSE REST — 1 record
    // ═══════════════════════════════════════════════════════════

    /** Parse 1 record `danh_sach[]` → [AgsmemKQ]. null nếu thiếu id. */
    fun parseRow(r: JSONObject, conv: String): AgsmemKQ? {
        val id = idString(r.opt("id")) ?: return null
        val loi = if (r.isNull("loi")) null else r.optString("loi").takeIf { it.isNotEmpty() }
        val nhan = r.optJSONObject("cach_chat")?.optString("nhan").orEmpty()
        return AgsmemKQ(
            id = id,
            conv = conv,
            ok = loi == null,
            n = num(r.opt("so_ban_ghi")),
            m = num(r.opt("so_luot")),
            soNhanh = if (r.has("so_nhanh") && !r.isNull("so_nhanh")) num(r.opt("so_nhanh"))
                      else demNhanh(r.opt("ban_ghi")),
            nhan = nhan,
            loi = loi,
            at = r.optLong("at", 0L),
        )
    }

    /**
     * Parse body REST → danh sách event theo thứ tự `danh_sach`. JSON hỏng hoặc
     * thiếu `danh_sach` → rỗng; record dị dạng bỏ, không crash.
     */
    fun parseList(raw: String, conv: String): List<AgsmemKQ> {
        val j = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyList()
        val ds = j.optJSONArray("danh_sach") ?: return emptyList()
        val out = ArrayList<AgsmemKQ>()
        for (i in 0 until ds.length()) {
            val r = ds.optJSONObject(i) ?: continue
            val ev = parseRow(r, conv) ?: continue
            out.add(ev)
        }
        return out
    }

    /** Phần tử đầu của `danh_sach[]`. null nếu rỗng/hỏng. */
    fun parseLast(raw: String, conv: String): AgsmemKQ? = parseList(raw, conv).firstOrNull()

    /**
     * Parse 1 trang lịch sử. JSON hỏng → null. Mỗi record/bản ghi parse độc lập:
     * cái dị dạng (không phải object hoặc thiếu id) bị bỏ và đếm vào `boQua`, không crash.
     */
    fun parsePage(raw: String): AgsmemKQPage? {
        val j = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        var bo = 0
        val lans = ArrayList<AgsmemKQLan>()
        val ds = j.optJSONArray("danh_sach") ?: JSONArray()
        for (i in 0 until ds.length()) {
            val r = ds.optJSONObject(i); val id = r?.let { idString(it.opt("id")) }
            // Non-object records and records without a usable id are counted in boQua and skipped.
            if (r == null || id == null) { bo++; continue }
            val bg = ArrayList<AgsmemKQBanGhi>()
            val ba = r.optJSONArray("ban_ghi") ?: JSONArray()
            for (k in 0 until ba.length()) {
                val b = ba.optJSONObject(k); val bid = b?.let { idString(it.opt("id")) }
                if (b == null || bid == null) { bo++; continue }
                // topic_id goes through idString, so a numeric 12 becomes "12"; missing gives "".
                bg.add(AgsmemKQBanGhi(bid, idString(b.opt("topic_id")) ?: "",
                    b.optString("duong"), b.optString("tom_luoc")))
            }
            lans.add(AgsmemKQLan(id, r.optLong("at", 0L), num(r.opt("so_luot")),
                num(r.opt("so_ban_ghi")), r.optString("agent"), r.optString("tieu_de"),
                (if (r.isNull("loi")) "" else r.optString("loi")).ifEmpty { null },
                r.optJSONObject("cach_chat")?.optString("nhan").orEmpty(), bg))
        }
        // Missing con_nua means false, which ends paging.
        return AgsmemKQPage(lans, j.optBoolean("con_nua", false),
            j.optString("agent"), j.optString("tieu_de"), bo)
    }

    /** Gom bản ghi theo nhánh (duong → topic_id → "?"), giữ thứ tự xuất hiện. */
    fun groupByDuong(bg: List<AgsmemKQBanGhi>): List<AgsmemKQNhanh> {
        val order = ArrayList<String>(); val map = LinkedHashMap<String, MutableList<AgsmemKQBanGhi>>()
        // Key precedence is duong, then topic_id, then "?", the reverse of demNhanh, so group
        // count can differ from soNhanh.
        for (b in bg) { val d = b.duong.ifEmpty { b.topicId.ifEmpty { "?" } }
            if (map[d] == null) { order.add(d); map[d] = mutableListOf() }; map[d]!!.add(b) }
        return order.map { d -> AgsmemKQNhanh(d, map[d].orEmpty()) }
    }

    /** Mốc `HH:mm dd/MM/yyyy` từ unix seconds theo múi giờ [tz]. */
    fun dinhDang(at: Long, tz: TimeZone = TimeZone.getDefault()): String {
        // at is in seconds; 0 renders the epoch in tz.
        val c = Calendar.getInstance(tz).apply { timeInMillis = at * 1000 }
        val p = { n: Int -> if (n < 10) "0$n" else "$n" }
        // Calendar.MONTH is zero-based, hence +1; the year is not padded.
        return "${p(c.get(Calendar.HOUR_OF_DAY))}:${p(c.get(Calendar.MINUTE))} " +
            "${p(c.get(Calendar.DAY_OF_MONTH))}/${p(c.get(Calendar.MONTH) + 1)}/${c.get(Calendar.YEAR)}"
    }

    /** Tiêu đề lần chắt — 1 dòng; tên = agent + tieu_de (ưu tiên meta trang, thiếu thì lấy của lần, rỗng thì bỏ). */
    fun lanTitle(l: AgsmemKQLan, metaAgent: String, metaTieuDe: String, tz: TimeZone = TimeZone.getDefault()): String {
        // Agent and title fall back independently, and empty parts are dropped so no double space
        // appears.
        val ten = listOf(metaAgent.ifEmpty { l.agent }, metaTieuDe.ifEmpty { l.tieuDe })
            .filter { it.isNotEmpty() }.joinToString(" ")
        val gio = "(${dinhDang(l.at, tz)}) "; val de = "cuộc chat $ten"
        return when {
            // An error wins over the turn count.
            l.loi != null -> "${gio}Chắt LỖI $de — ${if (l.soLuot > 0) "đã thử ${l.soLuot} lượt" else "không có lượt mới"}, ghi được ${l.soBanGhi} bản ghi"
            l.soLuot > 0  -> "${gio}Chắt ${l.soLuot} lượt $de được ${l.soBanGhi} bản ghi"
            else          -> "${gio}Chắt $de — không có lượt mới (ghi được ${l.soBanGhi} bản ghi)"
        }
    }

    /** Số bản ghi hiển thị & số còn ẩn (trần 200). */
    fun capBanGhi(n: Int): Pair<Int, Int> = minOf(n, maxBanGhiHienThi) to maxOf(0, n - maxBanGhiHienThi)

    /** Cắt cây theo [limit] bản ghi tổng: lấy lần lượt từng nhánh tới khi hết hạn mức; nhánh rỗng bỏ. */
    fun capGroups(g: List<AgsmemKQNhanh>, limit: Int = maxBanGhiHienThi): List<AgsmemKQNhanh> {
        // With limit 200 and branches of 150, 80 and 30 items, the result is 150 and 50, and the
        // third branch is dropped. A limit of 0 or less gives an empty list.
        var k = limit; val out = ArrayList<AgsmemKQNhanh>()
        for (gr in g) { if (k <= 0) break
            val take = gr.items.take(k); k -= take.size
            if (take.isNotEmpty()) out.add(AgsmemKQNhanh(gr.duong, take)) }
        return out
    }

    /** Nội dung dài quá 280 ký tự hoặc ≥6 dòng xuống → cần thu gọn. */
    fun needsFold(s: String): Boolean = s.length > 280 || s.count { it == '\n' } >= 6

    /** Cursor cho trang tiếp: id của lần cuối trong trang. Hết trang → null. */
    fun nextCursor(p: AgsmemKQPage): String? = if (p.conNua) p.lan.lastOrNull()?.id else null

    /** Gộp cũ-rồi-mới, bỏ lần mới trùng id với lần cũ. */
    fun merge(old: List<AgsmemKQLan>, add: List<AgsmemKQLan>): List<AgsmemKQLan> {
        // Duplicates are checked only against old, so repeats inside add are all kept.
        val have = old.mapTo(HashSet()) { it.id }
        return old + add.filter { it.id !in have }
    }

    /** Phân lỗi GET: 401/403 → Forbidden, còn lại → Other. */
    fun classify(status: Int?, message: String?): LoadFail = when (status) {
        // A null status means no response; an empty message falls back to "HTTP n".
        401, 403 -> LoadFail.Forbidden
        else     -> LoadFail.Other(message?.takeIf { it.isNotEmpty() } ?: status?.let { "HTTP $it" } ?: "Không có mạng hoặc host không phản hồi.")
    }

    // ═══════════════════════════════════════════════════════════
    //  HÀNH XỬ THUẦN (UI text, dedupe, banner)
    // ═══════════════════════════════════════════════════════════

    /** Đếm nhánh UNIQUE từ ban_ghi[]: khoá topic_id, fallback duong, rỗng → "?". */
    fun demNhanh(raw: Any?): Int {
        if (raw !is JSONArray) return 0
        val thay = LinkedHashSet<String>()
        for (i in 0 until raw.length()) {
            val b = raw.optJSONObject(i) ?: continue
            // Keys are trimmed, and every entry with neither topic_id nor duong collapses into one
            // "?" branch.
            val k = b.optString("topic_id").trim()
                .ifEmpty { b.optString("duong").trim() }
                .ifEmpty { "?" }
            thay.add(k)
        }
        return thay.size
    }

    /**
     * Text banner: ok → "N bản ghi" (+ " / M nhánh" nếu có nhánh);
     * lỗi → "AGSMem: chắt lỗi — <gọn>".
     */
    fun bannerText(e: AgsmemKQ): String = when {
        !e.ok -> "AGSMem: chắt lỗi — ${shortError(e.loi)}"
        e.soNhanh > 0 -> "${e.n} bản ghi / ${e.soNhanh} nhánh"
        else -> "${e.n} bản ghi"
    }

    /**
     * Tóm lỗi gọn: bỏ đuôi `engines_tried`, cụm {..}/[..], ngoặc tròn dài,
     * gộp khoảng trắng, bỏ dấu thừa cuối; rỗng → "xem chi tiết"; kẹp ≤80 ký tự.
     */
    fun shortError(raw: String?): String {
        var s = raw ?: ""
        // bỏ đuôi engines_tried (không phân biệt hoa thường)
        s = sub(s, """\s*[(\[]?\s*engines?_tried[\s\S]*$""", ignoreCase = true)
        // bỏ cụm {…} / […] / ngoặc tròn dài từ 40 ký tự
        s = sub(s, """\{[^}]*\}?""")
        // The closing bracket is optional, so an unclosed bracket cuts everything after it.
        s = sub(s, """\[[^\]]*\]?""")
        // Only groups of 40 or more characters go; a short one like "(timeout)" stays.
        s = sub(s, """\([^)]{40,}\)?""")
        s = sub(s, """\s+""", " ")
        // This runs after whitespace collapsing so trailing separators mixed with spaces all go.
        s = sub(s, """[\s:;,\-—]+$""")
        s = s.trim()
        if (s.isEmpty()) s = "xem chi tiết"
        // 79 characters plus the ellipsis keeps the result at 80.
        return if (s.length > 80) s.take(79) + "…" else s
    }

    /** Chỉ hiện khi đúng conv đang mở và id chưa thấy / chưa đang hiện. */
    fun shouldShow(e: AgsmemKQ, openConv: String, seenId: String?, showingId: String?): Boolean {
        // Nothing shows while no conv is open.
        if (openConv.isEmpty() || e.conv != openConv) return false
        if (seenId != null && seenId == e.id) return false
        if (showingId != null && showingId == e.id) return false
        return true
    }

    // ── helpers đọc JSON lỏng ──

    /** id có thể string/số nguyên → string; thiếu/null/khác → null. */
    fun idString(v: Any?): String? = when (v) {
        null, JSONObject.NULL -> null
        is String -> v.takeIf { it.isNotBlank() }
        is Number -> {
            val d = v.toDouble()
            // chỉ nhận số nguyên trong tầm long, in không có ".0"
            if (d == d.toLong().toDouble() && kotlin.math.abs(d) < 9e18) v.toLong().toString() else null
        }
        else -> null
    }

    /**
     * Numbers go through Kotlin toInt; non-integer strings such as "3.5" give 0.
     */
    private fun num(v: Any?): Int = when (v) {
        is Number -> v.toInt()
        is String -> v.toIntOrNull() ?: 0
        else -> 0
    }

    /** `conv` của socket event: string giữ nguyên, số → chuỗi long. */
    private fun convStr(v: Any?): String? = when (v) {
        // Unlike idString, a fractional number is truncated here (5.9 gives "5"), and any other
        // type is stringified.
        null, JSONObject.NULL -> null
        is String -> v.takeIf { it.isNotBlank() }
        is Number -> v.toLong().toString()
        else -> v.toString().takeIf { it.isNotBlank() }
    }

    // ── regex an toàn: lỗi regex → trả nguyên chuỗi ──
    private fun sub(s: String, pat: String, replacement: String = "", ignoreCase: Boolean = false): String {
        val opts = if (ignoreCase) setOf(RegexOption.IGNORE_CASE) else emptySet()
        // A bad pattern or any failure returns the input unchanged.
        return try { Regex(pat, opts).replace(s, replacement) } catch (_: Throwable) { s }
    }
}
