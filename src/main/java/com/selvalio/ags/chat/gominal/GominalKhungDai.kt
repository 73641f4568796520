package com.selvalio.ags.chat.gominal

import com.selvalio.ags.chat.gotmux.GotmuxLogic
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.ceil
import kotlin.math.floor

/** Trạng thái khung dài của 1 pane: ghép gói `gominal_khung` (đầy đủ) với các gói `gominal_doi` (phần đổi). */
class GominalKhungDai<Dong> {
    var the = ""
        private set
    var seq = 0
        private set
    var dau = 0
        private set
    var goc = 0
        private set
    var song = 0
        private set
    var rows = 0
        private set
    var cols = 0
        private set
    var alt = false
        private set
    var cu = false
        private set
    var lech = true
        private set
    var cx = 0
        private set
    var cy = 0
        private set
    var hidden = false
        private set
    var mouse = "none"
        private set
    private var linesM: List<Dong> = mutableListOf()
    private var wrapM: List<Boolean> = mutableListOf()

    val lines: List<Dong> get() = linesM
    val wrap: List<Boolean> get() = wrapM

    /** pane đang ở màn gốc (không alt, không bật mouse). Heuristic. */
    val cuonGoc: Boolean get() = !alt && (mouse == "none" || mouse.isEmpty())

    /** Đưa về trạng thái ban đầu (lech = true, chưa có khung). */
    fun reset() {
        the = ""
        seq = 0
        dau = 0
        goc = 0
        song = 0
        rows = 0
        cols = 0
        alt = false
        cu = false
        lech = true
        cx = 0
        cy = 0
        hidden = false
        mouse = "none"
        linesM = mutableListOf()
        wrapM = mutableListOf()
    }

    /** Áp 1 gói. Khung đầy đủ → (-1, 0). Gói đổi khớp chuỗi → (bo, giu): số dòng bỏ khỏi đầu /
     *  số dòng cũ giữ lại. Khác the / không khớp chuỗi / sai độ dài → đánh lech, trả null. */
    fun ap(g: Goi<Dong>): Pair<Int, Int>? { return when {
        g.type == "gominal_khung" -> {
            the = g.the; seq = g.seq; dau = g.dau; goc = g.goc; song = g.song; rows = g.rows; cols = g.cols
            alt = g.alt; cu = g.cu; cx = g.cx; cy = g.cy; hidden = g.hidden; mouse = g.mouse
            // Copies the packet's lists so later subList edits work on this frame's own lists.
            linesM = g.lines.toMutableList(); wrapM = g.wrap.toMutableList(); lech = false
            -1 to 0
        }
        // A change packet applies only on top of a synced, non-`cu` frame of the same `the`, with
        // `seq` exactly one above the current value and `tu` present. Anything else marks lech and
        // returns null.
        g.type == "gominal_doi" && !lech && !cu && g.the == the && g.seq == seq + 1 && g.tu != null -> {
            seq = g.seq
            // Lines dropped from the top, clamped to [0, size]. For example, `dau` 100 to `g.dau`
            // 103 drops 3.
            val bo = maxOf(0, minOf(linesM.size, g.dau - dau))
            // `d` counts old lines from the new top that are kept. For example, with `g.dau` 103
            // and `tu` 140, the first 37 lines after trimming stay and the packet's lines follow
            // them.
            val d = g.tu - g.dau                                   // số DÒNG CŨ được giữ lại
            if (bo > 0) { linesM = linesM.subList(bo, linesM.size).toMutableList()
                // wrap may be shorter than lines, so its cut is clamped separately.
                val cut = minOf(bo, wrapM.size); wrapM = wrapM.subList(cut, wrapM.size).toMutableList() }
            // This is checked after trimming because `d` indexes the trimmed list.
            if (d < 0 || d > linesM.size) { lech = true; return null }
            linesM = ArrayList<Dong>(g.lines.size + d).apply { addAll(linesM.subList(0, d)); addAll(g.lines) }
            // `take` is used because wrap can hold fewer than `d` entries.
            wrapM = ArrayList<Boolean>(g.wrap.size + d).apply { addAll(wrapM.take(d)); addAll(g.wrap) }
            dau = g.dau; goc = g.goc; song = g.song; cx = g.cx; cy = g.cy; hidden = g.hidden
            // `rows` is not taken from change packets, so this check uses the rows of the last
            // full frame. For example, `song` 200, `rows` 40 and `dau` 190 require 50 lines.
            if (linesM.size != song + rows - dau) { lech = true; return null }
            bo to d
        }
        else -> { lech = true; null }
    } }

    /** Dời gốc tới `goc`, bỏ các dòng trước gốc. Trả (số dòng bỏ, khung rỗng); khác `the` → (0, true). */
    fun moi(the: String, goc: Int): Pair<Int, Boolean> {
        // A mismatched `the` leaves all state untouched.
        if (the != this.the) return 0 to true
        val bo = maxOf(0, minOf(linesM.size, goc - dau))
        if (bo > 0) {
            linesM = linesM.subList(bo, linesM.size).toMutableList()
            val cut = minOf(bo, wrapM.size); wrapM = wrapM.subList(cut, wrapM.size).toMutableList()
            // `dau` advances by the dropped count so that absolute line numbers still map to the
            // same lines.
            dau += bo
        }
        this.goc = goc
        return bo to linesM.isEmpty()
    }

    /** Giữ neo, trừ khi gói là khung đầy đủ của `the` khác. */
    fun giuNeo(cho: Goi<Dong>): Boolean =
        cho.type != "gominal_khung" || cho.the == the

    /** Dòng tuyệt đối → dòng trong khung; null nếu ngoài khung. */
    fun trongKhung(dong: Int): Int? = if (dong >= dau && dong < dau + linesM.size) dong - dau else null

    companion object {
        /** Có đang bám đáy: follow, pane không `cu`, và (màn gốc hoặc offsetY chưa thấp hơn
         *  [dichTruoc] quá nửa cell). */
        fun bamDay(follow: Boolean, cu: Boolean, cuonGoc: Boolean, offsetY: Double, dichTruoc: Double, cellH: Double): Boolean =
            follow && !cu && (cuonGoc || offsetY >= dichTruoc - cellH / 2)

        /** Dải dòng cần vẽ: từ dòng ở [offsetY] tới hết [viewH] (thêm 1 dòng); rỗng nếu cellH/soDong không dương. */
        fun lat(offsetY: Double, viewH: Double, cellH: Double, soDong: Int): IntRange {
            // `!(cellH > 0.0)` also rejects NaN.
            if (!(cellH > 0.0) || soDong <= 0) return IntRange.EMPTY
            // The start is clamped to the last line. For example, offsetY 95, cellH 20 and viewH
            // 100 give 4 until min(soDong, 10).
            val d = maxOf(0, minOf(soDong - 1, floor(offsetY / cellH).toInt()))
            return d until minOf(soDong, d + ceil(viewH / cellH).toInt() + 1)
        }

        /** Lượng cuộn để dòng tuyệt đối [absDinh] nằm ở đỉnh view. */
        fun giuNeo(absDinh: Int, dau: Int, cellH: Double): Double = maxOf(0.0, (absDinh - dau) * cellH)

        /** Lượng cuộn tới đáy hiện: không quá đáy nội dung, không quá mức để dòng
         *  maxOf([troDong], [chuCuoi]) lộ ở đáy view, và không quá mức đưa [troDong] lên đỉnh. */
        fun dayHien(troDong: Int, chuCuoi: Int, soDong: Int, cellH: Double, viewH: Double): Double {
            // 4 px of bottom padding. For example, 30 lines × 20 + 4 − 200 = 404.
            val day = maxOf(0.0, soDong * cellH + 4 - viewH)
            val toi = (maxOf(troDong, chuCuoi) + 1) * cellH + 4 - viewH
            // The smallest of the three limits is used, never below 0.
            return maxOf(0.0, minOf(day, toi, troDong * cellH))
        }

        /** Chỉ số dòng nhắc lệnh cuối cùng (quét ngược): dòng, bỏ khoảng trắng/`│` đầu, bắt đầu
         *  bằng ❯, ›, → hoặc `> `; null nếu không có. */
        fun dongNhap(dong: List<String>): Int? {
            var best: Int? = null
            var j = dong.size
            // Scans from size−1 down to 0, so the first match found is the last prompt line.
            while (j-- > 0) {
                val line = dong[j]
                val head = line.trimStart(' ', '│')
                val prompt = head.startsWith("❯") || head.startsWith("›")
                             || head.startsWith("→") || head.startsWith("> ")
                if (prompt) { best = j; break }
            }
            return best
        }

        fun parseLine(raw: Any?): List<GotmuxLogic.Cell> {
            val a = raw as? JSONArray ?: return emptyList()
            return (0 until a.length()).mapNotNull { i ->
                val c = a.optJSONObject(i) ?: return@mapNotNull null
                GotmuxLogic.Cell(
                    t = c.optString("t", ""),
                    r = c.optInt("r", 1).coerceAtLeast(1),
                    fg = c.optString("fg", ""), bg = c.optString("bg", ""),
                    a = c.optInt("a", 0), l = c.optString("l", ""),
                )
            }
        }
    }

    data class Goi<Dong>(
        val type: String = "",
        val the: String = "", val seq: Int = 0, val tu: Int? = null,
        val dau: Int = 0, val goc: Int = 0, val song: Int = 0, val rows: Int = 0, val cols: Int = 0,
        val alt: Boolean = false, val cu: Boolean = false,
        val cx: Int = 0, val cy: Int = 0, val hidden: Boolean = false,
        val mouse: String = "none",
        val dong: Int? = null, val tim: Boolean = false, val sau: Boolean = false,
        val loi: String = "",
        val lines: List<Dong> = emptyList(),
        val wrap: List<Boolean> = emptyList(),
    ) {
        companion object {
            /** Đọc 1 gói từ JSON; `doc` giải mã 1 dòng. Null nếu thiếu `type`. */
            fun <Dong> parse(o: JSONObject, doc: (Any?) -> Dong): Goi<Dong>? {
                val type = o.optString("type", "")
                if (type.isEmpty()) return null
                val arr = o.optJSONArray("lines")
                val lines = arr?.let { a -> (0 until a.length()).map { i -> doc(a.opt(i)) } } ?: emptyList()
                val wArr = o.optJSONArray("wrap")
                val wrap = wArr?.let { a -> (0 until a.length()).map { i -> a.optBoolean(i, false) } } ?: emptyList()
                val m = o.optJSONObject("m")
                return Goi(
                    type = type, the = o.optString("the", ""),
                    seq = o.intOrNull("seq") ?: 0, tu = o.intOrNull("tu"),
                    dau = o.intOrNull("dau") ?: 0, goc = o.intOrNull("goc") ?: 0,
                    song = o.intOrNull("song") ?: 0, rows = o.intOrNull("rows") ?: 0, cols = o.intOrNull("cols") ?: 0,
                    alt = o.optBoolean("alt", false), cu = o.optBoolean("cu", false),
                    cx = o.intOrNull("cx") ?: 0, cy = o.intOrNull("cy") ?: 0, hidden = o.optBoolean("hidden", false),
                    mouse = m?.optString("mouse", "none")?.ifEmpty { null } ?: "none",
                    dong = o.intOrNull("dong"), tim = o.optBoolean("tim", false),
                    sau = o.optString("text", "") == "sau", loi = o.optString("loi", "").ifEmpty { o.optString("error", "") },
                    lines = lines, wrap = wrap,
                )
            }
            /**
             * A missing, null or non-numeric value gives null. Numbers are truncated by toInt.
             */
            private fun JSONObject.intOrNull(k: String): Int? = if (!has(k) || isNull(k)) null else (opt(k) as? Number)?.toInt()
        }
    }

    data class Hinh(
        val fs: Double = 0.0, val cellW: Double = 0.0, val cellH: Double = 0.0, val cols: Int = 0,
    )
}
