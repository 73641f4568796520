package com.selvalio.ags.ui.xvid

import org.json.JSONArray
import org.json.JSONObject

// Mô hình phụ đề AGSV: danh sách từ (giờ đầu, giờ cuối, chữ) và danh sách câu,
// mỗi câu là khoảng chỉ số [từ đầu, từ cuối] trong danh sách từ.
data class AgsvPhuDe(
    var tu: MutableList<Tu>,
    var cau: MutableList<IntArray>,
    var suaTay: Boolean = false       // bật khi sửa chữ tay hoặc kéo giờ câu
) {
    data class Tu(var dau: Double, var cuoi: Double, var chu: String)

    fun json(): JSONObject {
        val o = JSONObject()
            .put("tu", JSONArray(tu.map { JSONArray().put(it.dau).put(it.cuoi).put(it.chu) }))
            .put("cau", JSONArray(cau.map { JSONArray().put(it[0]).put(it[1]) }))
        if (suaTay) o.put("sua_tay", true)
        return o
    }

    companion object {
        /**
         * Any malformed word or sentence entry rejects the whole object with null; there is no
         * partial result.
         */
        fun tuJson(j: JSONObject): AgsvPhuDe? {
            val ta = j.optJSONArray("tu") ?: return null
            val ca = j.optJSONArray("cau") ?: return null
            val tu = ArrayList<Tu>()
            for (i in 0 until ta.length()) {
                val a = ta.optJSONArray(i) ?: return null
                if (a.length() < 3) return null
                val d = (a.opt(0) as? Number)?.toDouble() ?: return null
                val c = (a.opt(1) as? Number)?.toDouble() ?: return null
                val w = a.opt(2) as? String ?: return null
                tu.add(Tu(d, c, w))
            }
            val cau = ArrayList<IntArray>()
            for (i in 0 until ca.length()) {
                val a = ca.optJSONArray(i) ?: return null
                if (a.length() < 2) return null
                val d = (a.opt(0) as? Number)?.toInt() ?: return null
                val c = (a.opt(1) as? Number)?.toInt() ?: return null
                // Each range must satisfy 0 <= start <= end < word count, so the other methods can
                // index tu without bounds checks. Overlap and order between sentences are not
                // checked here.
                if (d < 0 || c < d || c >= tu.size) return null
                cau.add(intArrayOf(d, c))
            }
            return AgsvPhuDe(tu, cau, j.optBoolean("sua_tay", false))
        }

        // Biên giờ nguồn của đoạn: [vao - 0.5, vao + dai * toc + 0.5], tốc độ 0 hoặc null coi là 1
        fun gioi(vao: Double?, dai: Double, toc: Double?): Pair<Double, Double> {
            val v = vao ?: 0.0
            val t = toc ?: 0.0
            val tt = if (t == 0.0) 1.0 else t
            // Example: vao=10, dai=4, toc=2 gives (9.5, 18.5). With vao=0.2 the start clamps to 0.
            return Pair(maxOf(0.0, v - 0.5), v + dai * tt + 0.5)
        }
    }

    // Tìm nhị phân câu cuối có giờ đầu <= src; -1 nếu src không nằm trong câu đó
    fun cauLuc(src: Double): Int {
        // The binary search assumes cau is ordered by the start time of each sentence's first
        // word.
        var lo = 0; var hi = cau.size - 1; var k = -1
        while (lo <= hi) {
            val m = (lo + hi) shr 1
            if (tu[cau[m][0]].dau <= src) { k = m; lo = m + 1 } else hi = m - 1
        }
        // A time in the gap after sentence k returns -1, not k.
        return if (k >= 0 && src <= tu[cau[k][1]].cuoi) k else -1
    }

    // Thay chữ câu k. Cùng số từ thì chỉ đổi chữ; khác số từ thì chia lại giờ của câu
    // theo số ký tự mỗi từ (tối thiểu 1) và dời chỉ số các câu sau
    fun suaChu(k: Int, chuMoi: String) {
        if (k !in cau.indices) return
        val d = cau[k][0]; val c = cau[k][1]
        val moi = tachTu(chuMoi)
        val cu = c - d + 1
        suaTay = true
        // Same word count keeps every word's timing and changes only the text.
        if (moi.size == cu) {
            moi.forEachIndexed { i, m -> tu[d + i].chu = m }
            return
        }
        val dau = tu[d].dau; val cuoi = tu[c].cuoi; val n = moi.size; val lech = n - cu
        val kq = ArrayList<Tu>()
        if (n > 0) {
            // Weights count code points, so a surrogate pair counts once and an empty word still
            // gets weight 1. Example: "ab" and "cde" over 0..5 split at 2.0.
            val wt = moi.map { maxOf(1, Character.codePointCount(it, 0, it.length)).toDouble() }
            val tong = wt.sum()
            var a = dau
            moi.forEachIndexed { i, m ->
                val b = if (i == n - 1) cuoi else a + (cuoi - dau) * wt[i] / tong
                kq.add(Tu(a, b, m)); a = b
            }
        }
        repeat(cu) { tu.removeAt(d) }
        tu.addAll(d, kq)
        cau = cau.mapIndexedNotNull { i, rng ->
            when {
                i < k -> rng
                // When the new text has no words, the sentence is dropped and later ranges shift
                // by -cu.
                i == k -> if (n > 0) intArrayOf(d, d + n - 1) else null
                else -> intArrayOf(rng[0] + lech, rng[1] + lech)
            }
        }.toMutableList()
    }

    // Kéo giờ câu k về [dau0, cuoi0], kẹp giữa câu trước, câu sau và biên gioi (dài tối thiểu 0.1),
    // rồi co giãn tuyến tính giờ các từ trong câu
    fun keoCau(k: Int, dau0: Double, cuoi0: Double, gioi: Pair<Double, Double>?) {
        if (k !in cau.indices) return
        val d = cau[k][0]; val c = cau[k][1]
        val d0 = tu[d].dau; val c0 = tu[c].cuoi
        val min0 = maxOf(gioi?.first ?: 0.0, if (k > 0) tu[cau[k - 1][1]].cuoi else 0.0)
        val max0 = minOf(gioi?.second ?: Double.POSITIVE_INFINITY, if (k + 1 < cau.size) tu[cau[k + 1][0]].dau else Double.POSITIVE_INFINITY)
        var dau = maxOf(min0, dau0); var cuoi = minOf(max0, cuoi0)
        if (cuoi - dau < 0.1) {
            // If the gap is narrower than 0.1, the end is pinned to max0 and the length can fall
            // below 0.1.
            if (dau + 0.1 <= max0) cuoi = dau + 0.1 else { cuoi = max0; dau = maxOf(min0, max0 - 0.1) }
        }
        // A zero-length original keeps the word offsets unscaled from the new start.
        val r = if (c0 > d0) (cuoi - dau) / (c0 - d0) else 1.0
        for (i in d..c) {
            val a = dau + (tu[i].dau - d0) * r
            val b = dau + (tu[i].cuoi - d0) * r
            tu[i].dau = a; tu[i].cuoi = b
        }
        suaTay = true
    }
}
