/*
 * Checks and applies keyframe commands (item.kf.add, del, set, ls) and item motion commands for
 * one item. kiem validates a command's arguments without any item state. suaKf then turns the same
 * arguments, plus the item's current marks, into a new mark list returned as a Sua whose ms is
 * null whenever ok is false. Both paths build single marks through mocKV and normalize them
 * through AgsvKf.chuanHoa. kiemMotion checks motion syntax only.
 */
package com.selvalio.ags.ui.xvid

import org.json.JSONArray
import org.json.JSONObject

// Kiểm và áp lệnh keyframe (item.kf.*) và lệnh item motion cho một item.
object AgsvKfLenh {
    /**
     * Byte cap for the item.kf.set argument, checked in kiem just before the PAYLOAD_KB * 1024 =
     * 65536 byte limit; both checks give the same message.
     */
    private const val ARGS_TOI_DA_SET = 81920
    const val PAYLOAD_KB = 64

    // ── item keyframe args → một mốc thô ────────────────────────────
    // k:v lặp → lỗi; t và các khoá số (SO) phải là số (≤6 chữ số lẻ);
    // khoá khác giữ nguyên chuỗi. Thiếu t → lỗi.
    fun mocKV(a: List<String>): Pair<JSONObject?, String?> {
        val m = JSONObject()
        for (x in a) {
            val p = AgsvLenhKiem.tach(x) ?: return null to "tham số phải dạng khoá:giá trị"
            if (p.first.isEmpty()) return null to "tham số phải dạng khoá:giá trị"
            val k = p.first; val v = p.second
            if (m.has(k)) return null to "khoá $k lặp"
            if (k == "t" || AgsvKf.SO.containsKey(k)) {
                // Allows an optional minus sign, up to 5 integer digits and 1–6 decimals: "t:-2.5"
                // is stored as the double -2.5, while "1e3", "123456" and "3." fail.
                if (!AgsvLenhKiem.re("^-?[0-9]{1,5}(\\.[0-9]{1,6})?$", v))
                    return null to "$k phải là số (≤6 chữ số lẻ)"
                m.put(k, v.toDouble())
            } else {
                m.put(k, v)
            }
        }
        // The t check runs only after the loop, so an argument list like "x:0.5" alone fails here,
        // once all its pairs have passed.
        if (!m.has("t")) return null to "item kf add cần t:<giây>"
        return m to null
    }

    // ── kiểm tĩnh mảng mốc ──────────────────────────────────────────
    // Hợp lệ nếu chuẩn hoá được với ít nhất một loại item; không thì trả
    // lỗi của loại đầu tiên.
    fun kiemTinh(raw: JSONArray): String? {
        var e0: String? = null
        // Kinds are tried in this order and the first that normalizes ends the check with no
        // error. An array valid only for "video" still passes, and a failing array always reports
        // the "chu" error.
        for (l in listOf("chu", "sub", "hinh", "video")) {
            val r = AgsvKf.chuanHoa(l, raw)
            if (r.second == null) return null
            if (e0 == null) e0 = r.second
        }
        return e0
    }

    fun kiem(verb: String, el: String, a: List<String>): String? {
        if (!AgsvLenhKiem.laItem(el)) return "${verb.replace(".", " ")} cần -element:i<N> (id item)"
        return when (verb) {
            "item.kf.add" -> mocKV(a).let { (o, e) -> e ?: kiemTinh(JSONArray().put(o)) }
            "item.kf.del" -> when {
                a.size != 1 -> "item kf del t:<giây>|all"
                a[0] == "all" -> null
                // "t:12.5" passes if so accepts 12.5 within 0..TRAN_GIAY; a bare "12" without the
                // prefix falls to the error.
                a[0].startsWith("t:") && AgsvLenhKiem.so(a[0].drop(2), 0.0, AgsvKf.TRAN_GIAY) != null -> null
                else -> "item kf del t:<giây 0–36000>|all"
            }
            "item.kf.set" -> when {
                a.size != 1 -> "item kf set '<json mảng mốc>' (đúng 1 tham số)"
                a[0].toByteArray().size > ARGS_TOI_DA_SET -> "mảng mốc quá lớn (≤${PAYLOAD_KB}KB)"
                a[0].toByteArray().size > PAYLOAD_KB * 1024 -> "mảng mốc quá lớn (≤${PAYLOAD_KB}KB)"
                else -> {
                    val raw = runCatching { JSONArray(a[0]) }.getOrNull()
                        ?: return "item kf set cần MỘT mảng JSON [{\"t\":0,\"x\":0.5,…}…]"
                    kiemTinh(raw)
                }
            }
            "item.kf.ls" -> if (a.isEmpty()) null else "item kf ls không có tham số"
            else -> "verb \"$verb\" không nằm trong danh sách trắng"
        }
    }

    // Tính mảng mốc kf mới từ lệnh và các mốc hiện có. Lỗi → ok=false, không
    // đổi gì. Giới hạn 600 mốc và ${PAYLOAD_KB}KB mỗi item.
    data class Sua(val ms: List<JSONObject>?, val ok: Boolean, val err: String?)
    /**
     * Expects arguments already accepted by kiem, since the del and set branches read a[0] without
     * a size check. loai is the item kind passed to chuanHoa. Every error returns early, so the
     * caller keeps its old marks.
     */
    fun suaKf(verb: String, a: List<String>, loai: String, hien: List<JSONObject>): Sua {
        val moi: List<JSONObject> = when (verb) {
            "item.kf.add" -> {
                val (o, e) = mocKV(a)
                if (e != null) return Sua(null, false, e)
                val r = AgsvKf.chuanHoa(loai, JSONArray().put(o))
                if (r.second != null) return Sua(null, false, r.second)
                // The one normalized mark is appended to the existing marks, and the whole list
                // goes through AgsvKf.gop.
                AgsvKf.gop(hien + r.first!![0])
            }
            "item.kf.del" -> {
                if (a[0] == "all") emptyList()
                else {
                    // Uses exact double equality against each mark's t as read by laSo. With marks
                    // at 0, 1.5 and 3, "t:1.5" leaves 0 and 3, while "t:1.50001" removes nothing
                    // and returns the error.
                    val t = a[0].drop(2).toDoubleOrNull() ?: 0.0
                    val out = hien.filter { AgsvKf.laSo(it.opt("t")) != t }
                    if (out.size == hien.size) return Sua(null, false, "không có mốc kf t:${a[0].drop(2)}")
                    out
                }
            }
            "item.kf.set" -> {
                val raw = runCatching { JSONArray(a[0]) }.getOrNull()
                    ?: return Sua(null, false, "item kf set cần MỘT mảng JSON")
                val r = AgsvKf.chuanHoa(loai, raw)
                if (r.second != null) return Sua(null, false, r.second)
                r.first!!
            }
            else -> return Sua(null, false, "lệnh kf lạ")
        }
        /**
         * These limits run after every branch, del included; an empty result from del all skips
         * the size check.
         */
        if (moi.size > AgsvKf.MOC_TOI_DA) return Sua(null, false,
            "tối đa 600 mốc kf mỗi item (sau lệnh sẽ có ${moi.size}) — lệnh bị từ chối, kf cũ giữ nguyên")
        if (moi.isNotEmpty() && J.arr(moi).toString().toByteArray().size > PAYLOAD_KB * 1024)
            return Sua(null, false, "kf quá ${PAYLOAD_KB}KB — lệnh bị từ chối, kf cũ giữ nguyên")
        return Sua(moi, true, null)
    }

    // ── motion — preset động → kiểm cú pháp ─────────────────────────
    // Nhóm: "vr" vào/ra, "lap" lặp. Chỉ một pha; mỗi khoá dai/manh/ease một
    // lần; ease phải có trong EASE_CH; preset lặp chỉ dùng pha lap.
    val motion: Map<String, String> = mapOf(
        "phong" to "vr", "lat-x" to "vr", "lat-y" to "vr",
        "truot-trai" to "vr", "truot-phai" to "vr", "truot-tren" to "vr", "truot-duoi" to "vr",
        "xoay-vao" to "vr", "mo" to "vr",
        "xoay-vong" to "lap", "luon-song" to "lap", "nay" to "lap", "rung" to "lap", "lac-lu" to "lap",
        "nhip-dap" to "lap", "lo-lung" to "lap"
    )

    /**
     * The motion map sends 9 presets to "vr" (enter/exit) and 7 to "lap" (looping), and the error
     * text below lists them by hand, so a new preset needs both. ls and off are handled before the
     * lookup, so a preset with either name would never be reached.
     */
    fun kiemMotion(el: String, a: List<String>): String? {
        if (!AgsvLenhKiem.laItem(el)) return "item motion cần -element:i<N> (id item)"
        val p = a.firstOrNull() ?: return "item motion <preset> [vao|ra|lap] [dai:..] [manh:..] [ease:..] | off [vao|ra|lap] | ls"
        if (p == "ls") return if (a.size == 1) null else "item motion ls không có tham số"
        if (p == "off")
            return if (a.size <= 2 && (a.size == 1 || a[1] in listOf("vao", "ra", "lap"))) null
                   else "item motion off [vao|ra|lap]"
        val nhom = motion[p]
            ?: return "preset \"$p\" không có (vào/ra: phong lat-x lat-y truot-trai truot-phai truot-tren truot-duoi xoay-vao mo · lặp: xoay-vong luon-song nay rung lac-lu nhip-dap lo-lung)"
        var pha = ""; val thay = HashSet<String>()
        for (x in a.drop(1)) {
            if (x in listOf("vao", "ra", "lap"))
                // A second phase word fails even when it repeats the first, as in "rung lap lap".
                if (pha.isNotEmpty()) return "chỉ một pha: vao|ra|lap" else { pha = x; continue }
            val kv = AgsvLenhKiem.tach(x)
            if (kv != null && kv.first in listOf("dai", "manh", "ease")) {
                val (k, v) = kv
                if (k in thay) return "khoá $k lặp"
                thay.add(k)
                if (k == "dai") { if (AgsvLenhKiem.so(v, 0.2, 3.0) == null) return "dai ngoài 0,2–3 giây" }
                else if (k == "manh") { if (AgsvLenhKiem.so(v, 0.1, 2.0) == null) return "manh ngoài 0,1–2" }
                else if (AgsvKf.EASE_CH[v] == null) return "ease ∈ linear|in|out|inout|hold (hoặc ease-in|ease-out|ease-in-out)"
            } else return "tham số \"${x.take(20)}\" không hiểu (vao|ra|lap, dai:, manh:, ease:)"
        }
        // A missing phase defaults by group, so "nay" gets lap and "phong" gets vao. The check
        // then requires the lap phase for lap presets and only for them: "nay ra" and "phong lap"
        // fail, while "phong ra dai:1" passes.
        if (pha.isEmpty()) pha = if (nhom == "lap") "lap" else "vao"
        return if ((nhom == "lap") == (pha == "lap")) null
               else "preset vào/ra dùng pha vao|ra; preset lặp dùng pha lap"
    }
}
