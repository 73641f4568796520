package com.selvalio.ags.ui.xvid

import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/** Xử lý phụ đề dạng chữ: đọc dòng từ JSON, tìm dòng đang hiện, chia cụm, gói chữ. */
object AgsvSub {

    /** Một dòng phụ đề: hiện từ t0 tới t1, chữ t. */
    data class Dong(val t0: Double, val t1: Double, val t: String)

    /** Thời lượng tối thiểu của một cụm khi chia cue. */
    const val SAN = 0.15

    /** Item là phụ đề và không bị tắt (`bat` = false)? */
    fun la(it: JSONObject): Boolean {
        // Only a JSON boolean false disables the item; a missing "bat" or any other value counts
        // as enabled.
        return it.optString("loai") == "sub" && it.opt("bat") != false
    }

    /** Đọc `dong` từ một item phụ đề; bỏ dòng thiếu/không hữu hạn/rỗng, trả rỗng nếu không có. */
    fun dong(it: JSONObject): List<Dong> {
        val a = it.optJSONArray("dong") ?: return emptyList()
        val out = mutableListOf<Dong>()
        for (i in 0 until a.length()) {
            val d = a.optJSONObject(i) ?: continue
            // Only JSON numbers are accepted; a numeric string such as "1.5" makes the line be
            // skipped.
            val t0 = (d.opt("t0") as? Number)?.toDouble() ?: continue
            val t1 = (d.opt("t1") as? Number)?.toDouble() ?: continue
            val text = d.opt("t") as? String ?: continue
            if (!t0.isFinite() || !t1.isFinite() || text.isEmpty()) continue
            out.add(Dong(t0, t1, text))
        }
        return out
    }

    /** Dòng chứa vị trí `l` (t0 <= l < t1), hoặc null; `l` không hữu hạn → null. */
    fun dongTai(ds: List<Dong>, l: Double): Dong? {
        if (!l.isFinite()) return null
        // The end t1 is exclusive, and when lines overlap the earliest one in list order wins.
        return ds.firstOrNull { l >= it.t0 && l < it.t1 }
    }

    /** Hộp bao chữ quanh các dòng (tâm x, bề rộng), baseline đầu `by0`, cao dòng `lh`, cỡ `sz`:
     *  trả [x, y, rộng, cao, bo góc]. */
    fun hop(ls: List<Pair<Double, Double>>, by0: Double, lh: Double, sz: Double): DoubleArray {
        val pad = 0.35 * sz
        val minX = (ls.minOfOrNull { it.first - it.second / 2.0 } ?: 0.0) - pad
        val maxX = (ls.maxOfOrNull { it.first + it.second / 2.0 } ?: 0.0) + pad
        val minY = by0 - 0.85 * sz - pad * 0.5
        val maxY = by0 + (ls.size - 1) * lh + 0.30 * sz + pad * 0.5
        return doubleArrayOf(minX, minY, maxX - minX, maxY - minY, 0.30 * sz)
    }

    /** Số cụm-chữ (grapheme cluster) trong s. */
    fun ky(s: String): Int = graphemes(s).size

    /** Tách một câu thành từ sau khi chuẩn hoá NFC. */
    fun tuCua(s: String): List<String> {
        return tachTu(nfc(s))
    }

    /** Chia một cue thành các cụm tối đa n0 từ (không quá 20), thời gian chia theo số cụm-chữ.
     *  n0 <= 0 → giữ nguyên dòng. */
    fun cum(d: Dong, n0: Int): List<Dong> {
        val cap = min(20, n0)
        if (cap <= 0) return listOf(d)
        val words = tuCua(d.t)
        val dur = d.t1 - d.t0
        // This differs from cap <= 0: text with no words yields no cues at all, not the original
        // line.
        if (words.isEmpty()) return emptyList()
        val cards = mutableListOf<String>()
        var i = 0
        while (i < words.size) {
            cards.add(words.subList(i, min(i + cap, words.size)).joinToString(" "))
            i += cap
        }
        fun cumDur(): List<Double> {
            val total = cards.sumOf { ky(it) }.toDouble()
            return cards.map { ky(it) * dur / total }
        }
        // Gộp cụm ngắn hơn ~SAN với cụm kế (cụm cuối gộp với cụm trước)
        while (cards.size > 1) {
            val cum = cumDur()
            // The threshold sits just under SAN so a cluster of exactly 0.15 s is not merged
            // because of rounding. For example, 1.0 s split into clusters of 2 and 18 graphemes
            // gives 0.1 s and 0.9 s, so they merge.
            var k = cum.indexOfFirst { it < 0.149999999 }
            if (k < 0) break
            // The last cluster has no next one, so it is merged into the previous cluster instead.
            if (k == cards.size - 1) k -= 1
            cards[k] = cards[k] + " " + cards[k + 1]
            cards.removeAt(k + 1)
        }
        val total = cards.sumOf { ky(it) }.toDouble()
        var t = d.t0
        val out = mutableListOf<Dong>()
        cards.forEachIndexed { idx, w ->
            val a = t
            // Cụm cuối kết thúc đúng ở d.t1, không theo tổng tích luỹ
            val b = if (idx == cards.size - 1) d.t1 else t + ky(w) * dur / total
            t = b
            out.add(Dong(a, b, w))
        }
        return out
    }

    /** Chữ và thời điểm bắt đầu của cụm đang hiện tại `l`, hoặc null. */
    fun hien(ds: List<Dong>, soTu: Int, l: Double): Pair<String, Double>? {
        val d = dongTai(ds, l) ?: return null
        // This re-splits the line on every call, so the result depends only on d, soTu and l.
        val cue = cum(d, soTu).firstOrNull { l >= it.t0 && l < it.t1 }
        return cue?.let { it.t to it.t0 }
    }

    /** Gói chữ theo bề rộng tối đa `mx` đo bằng `meas`: tách `\n` trước, rồi theo từ;
     *  từ dài hơn một dòng bị cắt theo cụm-chữ. */
    fun wrap(t: String, mx: Double, meas: (String) -> Double): List<String> {
        val out = mutableListOf<String>()
        for (seg in t.split("\n")) {
            var line = ""
            for (w in tuCua(seg)) {
                val th = if (line.isEmpty()) w else "$line $w"
                if (meas(th) <= mx) line = th
                else {
                    if (line.isNotEmpty()) out.add(line)
                    var part = ""
                    for (c in graphemes(w)) {
                        // The non-empty check puts at least one grapheme on each line, even one
                        // wider than mx.
                        if (part.isNotEmpty() && meas(part + c) > mx) { out.add(part); part = "" }
                        part += c
                    }
                    line = part
                }
            }
            // Dòng rỗng chỉ được giữ khi chưa có dòng nào
            if (line.isEmpty() && out.isNotEmpty()) {
                continue
            }
            out.add(line)
        }
        return out
    }

    /** Các mốc bắt đầu: theo `tu`/`chu` có n mốc, mỗi đơn vị lùi thêm `tre` (không âm); còn lại một mốc. */
    fun tk(theo: String, tre: Double, l: Double, ta: Double, n: Int): List<Double> {
        // Starts are clamped at 0, so with a large tre the later units all start at 0.
        val tt = max(0.0, l - ta - 0.02)
        return if (theo != "tu" && theo != "chu") listOf(tt)
        else (0 until n).map { max(0.0, tt - it * tre) }
    }

    /** Chia chữ thành đơn vị: `tu` theo từ, `chu` theo cụm-chữ không trắng, còn lại cả chuỗi. */
    fun dvi(theo: String, t: String): List<String> {
        val t = nfc(t)
        return when (theo) {
            "tu" -> tachTu(t)
            "chu" -> graphemes(t).filter { g -> !g.codePoints().allMatch { laTrang(it) } }
            else -> listOf(t)
        }
    }
}
