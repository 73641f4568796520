/*
 * Turns animation ids into per-character state functions of time t, character index i and
 * character count n, each returning a CS. `nap` parses a JSON document with `docDuLieu` into a
 * DuLieu snapshot holding recipes, style lists, id aliases, a string map and font file names, and
 * `anim` reads that snapshot through `du`. `anim` follows the amap alias first. It then tries a
 * JSON recipe: a loop recipe goes through `loopRecipe`, and an entry recipe goes through
 * `inRecipe` (ids starting "out--" play backward). Next it tries a built-in entry effect from
 * `vaoHand` (a "ra-" prefix plays it backward), and finally a built-in loop effect from `lapHand`.
 * Until `nap` succeeds, `du` is empty, so only the built-in effects resolve.
 */
package com.selvalio.ags.ui.xvid

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

/**
 * Hoạt ảnh chữ theo từng ký tự: nạp bảng công thức từ JSON và trả về hàm trạng thái
 * theo (t, i, n) cho mỗi chữ.
 */
object AgsvChuAnim {

    /** Trạng thái nghỉ mặc định của mỗi chữ. */
    val REST: Map<String, Double> = mapOf(
        "dx" to 0.0, "dy" to 0.0, "sx" to 1.0, "sy" to 1.0, "rot" to 0.0, "kx" to 0.0,
        "a" to 1.0, "blur" to 0.0, "show" to 1.0, "rgb" to 0.0, "gl" to 0.0,
        "gx" to 0.0, "gy" to 0.0, "sp" to 0.0, "grot" to 0.0,
    )

    /**
     * Holds one entry of the "cc" object. `docDuLieu` fills it, using the same defaults as these
     * initializers. `inRecipe` reads it when `isLoop` is false, and `loopRecipe` reads it when
     * `isLoop` is true.
     */
    class Recipe {
        // Ordering key passed to `rank` and the span formula: "a" starts every character together,
        // "c" starts from the middle outward, "r" runs right to left, "x" uses a hashed order, and
        // any other value runs left to right.
        var o: String = "l"
        // Delay in seconds added for each rank step.
        var st: Double = 0.05
        // Time for progress p to run from 0 to 1. A value of zero or less makes p jump from 0 to 1
        // as soon as the character's local time reaches zero.
        var d: Double = 0.5
        var e: String = "o3"
        // Used only when `f` has no "a" key: alpha becomes cl(p / af). For example, af 0.3 at p
        // 0.15 gives alpha 0.5. An af of 0 turns alpha into a step at local time zero.
        var af: Double = 0.3
        // Start value for each property. The entry function eases each one toward its REST value,
        // so keys listed here define what moves. Insertion order from the JSON is kept.
        val f = LinkedHashMap<String, Double>()
        // Keys of `f` whose start value is replaced per character by a hashed value in [-v, v)
        // instead of v itself.
        var r: Set<String> = emptySet()
        // Maps a property to (amplitude, cycles over the progress). A sine wobble is added on top
        // and fades to zero as p reaches 1.
        val w = LinkedHashMap<String, Pair<Double, Double>>()
        var sc: Double = 0.0
        // True only when "sc" is a nonzero number. Entry recipes then show random glyphs while p
        // is in (0, 0.85). Loop recipes use sc * 0.3 as the chance of a random glyph on each tick.
        var hasSc: Boolean = false
        // This field and the next two are copied unchanged into the An built by `anim`.
        var gc: String? = null
        var cur: String? = null
        var cc: String? = null
        // Set whenever an "L" object is present, even if none of its entries are valid. An empty
        // `l` then yields plain rest states.
        var isLoop: Boolean = false
        // Loop keys sorted by property name, so they are applied in a fixed order whatever order
        // the JSON keys arrive in.
        val l = ArrayList<LapKhoa>()
        val hasA: Boolean get() = f.containsKey("a")
    }

    /**
     * One looping property: the amplitude is multiplied by a waveform value at phase tanSo * t + i
     * * lech. `hinh` names a `shape` letter, or "n" for hashed noise.
     */
    data class LapKhoa(val k: String, val amp: Double, val tanSo: Double, val lech: Double, val hinh: String)

    /**
     * The whole parsed document. It is replaced as one object by `nap` and never modified
     * afterward in this code.
     */
    class DuLieu(
        val styles: Map<String, List<JSONObject>>,
        val cc: Map<String, Recipe>,
        val amap: Map<String, String>,
        val smap: Map<String, String>,
        val fonts: Map<String, String>,   // key → tên tệp font (phần sau '/' cuối)
    )

    /**
     * Marked volatile so that a snapshot written by `nap` on one thread is visible to readers of
     * `du` on other threads.
     */
    @Volatile private var duLieu: DuLieu? = null

    /**
     * Text that is not a JSON object also replaces the current data, leaving all maps empty.
     */
    fun nap(json: String) { duLieu = docDuLieu(json) }
    /**
     * Creates a new empty DuLieu on each access while nothing has been loaded.
     */
    val du: DuLieu get() = duLieu ?: DuLieu(emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap())

    // ─── Đọc JSON ───
    private fun so(j: JSONObject, k: String, d: Double): Double =
        (j.opt(k) as? Number)?.toDouble() ?: d

    /**
     * Returns null when the key is missing or its value is not a JSON string; numbers are not
     * converted.
     */
    private fun chuoi(j: JSONObject, k: String): String? = j.opt(k) as? String

    /**
     * Never throws for malformed input. A bad top level gives empty data, and individual bad
     * entries are skipped or given defaults.
     */
    fun docDuLieu(text: String): DuLieu {
        // A parse failure returns all-empty data instead of an exception.
        val gốc = runCatching { JSONObject(text) }.getOrNull()
            ?: return DuLieu(emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap())

        val cc = HashMap<String, Recipe>()
        gốc.optJSONObject("cc")?.let { jcc ->
            for (k in jcc.keys()) {
                // Entries whose value is not an object are skipped, so they cannot be found by
                // `anim`.
                val c = jcc.optJSONObject(k) ?: continue
                val r = Recipe()
                r.o = chuoi(c, "o") ?: "l"
                r.st = so(c, "st", 0.05)
                r.d = so(c, "d", 0.5)
                r.e = chuoi(c, "e") ?: "o3"
                r.af = so(c, "af", 0.3)
                // A property value that is not a number becomes 0.0 instead of being dropped.
                c.optJSONObject("f")?.let { f ->
                    for (fk in f.keys()) r.f[fk] = (f.opt(fk) as? Number)?.toDouble() ?: 0.0
                }
                val R = chuoi(c, "R") ?: ""
                // "R" is a comma-separated list. Empty pieces are dropped, so a missing "R" or
                // "R": "" gives an empty set. Pieces are not trimmed.
                r.r = R.split(",").filter { it.isNotEmpty() }.toSet()
                c.optJSONObject("w")?.let { w ->
                    for (wk in w.keys()) {
                        val a = w.optJSONArray(wk) ?: continue
                        // Only two-element arrays count. A non-number element becomes NaN through
                        // optDouble.
                        if (a.length() == 2) r.w[wk] = Pair(a.optDouble(0), a.optDouble(1))
                    }
                }
                val sc = c.opt("sc")
                // Both fields stay at their defaults unless "sc" is numeric, and an sc of 0 keeps
                // `hasSc` false.
                if (sc is Number) { r.sc = sc.toDouble(); r.hasSc = r.sc != 0.0 }
                r.gc = chuoi(c, "gc")
                r.cur = chuoi(c, "cur")
                r.cc = chuoi(c, "cc")
                c.optJSONObject("L")?.let { L ->
                    r.isLoop = true
                    for (lk in L.keys()) {
                        val a = L.optJSONArray(lk) ?: continue
                        // Only four-element arrays are used. Missing numbers default to 0.0 and a
                        // missing waveform defaults to "s".
                        if (a.length() == 4) r.l.add(
                            LapKhoa(lk, a.optDouble(0, 0.0), a.optDouble(1, 0.0), a.optDouble(2, 0.0), a.optString(3, "s")),
                        )
                    }
                    // Sắp theo tên khoá
                    if (r.l.size > 1) r.l.sortBy { it.k }
                }
                cc[k] = r
            }
        }
        val fonts = HashMap<String, String>()
        gốc.optJSONObject("fonts")?.let { jf ->
            for (fk in jf.keys()) {
                val dt = jf.optJSONObject(fk) ?: continue
                // A missing or empty "tep" leaves the font key out of the map.
                val tep = dt.optString("tep")
                if (tep.isNotEmpty()) fonts[fk] = tep.substringAfterLast('/')
            }
        }
        val styles = HashMap<String, List<JSONObject>>()
        gốc.optJSONObject("styles")?.let { js ->
            for (k in js.keys()) {
                // A style whose value is not an array still gets an entry, holding an empty list.
                val arr = js.optJSONArray(k) ?: JSONArray()
                val list = ArrayList<JSONObject>()
                // Elements that are not objects are replaced by a hueGlow placeholder, so the list
                // keeps the same length and indices as the JSON array.
                for (i in 0 until arr.length()) list.add(arr.optJSONObject(i) ?: JSONObject().put("k", "hueGlow"))
                styles[k] = list
            }
        }
        return DuLieu(styles, cc, docDuLieuSm(gốc, "amap"), docDuLieuSm(gốc, "smap"), fonts)
    }

    /**
     * Reads a flat string map in JSON key order. A missing object gives an empty map, and
     * optString renders non-string values as text.
     */
    private fun docDuLieuSm(j: JSONObject, k: String): Map<String, String> {
        val o = j.optJSONObject(k) ?: return emptyMap()
        val m = LinkedHashMap<String, String>()
        for (key in o.keys()) m[key] = o.optString(key)
        return m
    }

    // ─── Toán ───
    const val TAU = 6.283185307179586

    /**
     * Clamps to [0, 1]. NaN fails both comparisons and is returned unchanged.
     */
    fun cl(v: Double) = if (v < 0) 0.0 else if (v > 1) 1.0 else v
    fun lerp(a: Double, b: Double, p: Double) = a + (b - a) * p

    /**
     * Ease-out curve. For example, p 0.5 gives 1 - 0.125 = 0.875.
     */
    fun o3(p: Double) = 1 - (1 - p).pow(3)
    fun o5(p: Double) = 1 - (1 - p).pow(5)

    /**
     * Damped spring that overshoots past 1 and then settles. Inputs outside (0, 1) are pinned to
     * the ends.
     */
    fun sp(p: Double): Double {
        if (p <= 0) return 0.0
        if (p >= 1) return 1.0
        return 1 - Math.exp(-7 * p) * (cos(6 * p) + sin(6 * p) * (7.0 / 6.0))
    }

    /**
     * Four parabolic arcs that end exactly at 1. At x = 1 the last branch gives 7.5625 * (1 -
     * 2.625 / 2.75)² + 0.984375 = 1. There is no clamping, so inputs are expected in [0, 1].
     */
    fun bounce(p: Double): Double {
        var x = p
        val n1 = 7.5625
        val d1 = 2.75
        return when {
            x < 1 / d1 -> n1 * x * x
            x < 2 / d1 -> { x -= 1.5 / d1; n1 * x * x + 0.75 }
            x < 2.5 / d1 -> { x -= 2.25 / d1; n1 * x * x + 0.9375 }
            else -> { x -= 2.625 / d1; n1 * x * x + 0.984375 }
        }
    }

    /**
     * Deterministic hash into [0, 1): the same (a, b) always gives the same value. Callers pass
     * floor(t * rate) so the value changes only once per tick.
     */
    fun h(a: Double, b: Double): Double {
        val s = sin(a * 127.1 + b * 311.7) * 43758.5453
        return s - floor(s)
    }

    /** Tiến độ của chữ i: bắt đầu ở i*st, chạy trong `dur`, kẹp về [0, 1]. */
    fun pT(t: Double, i: Int, dur: Double = 0.5, st: Double = 0.06): Double =
        cl((t - i * st) / dur)

    private const val GL = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789#\$%&@*"
    /**
     * Picks one character from the 40-character GL table. The double modulo keeps the index
     * non-negative: x = 0.5 gives index 20, and x = -0.01 gives floor(-0.4) = -1, which wraps to
     * index 39.
     */
    fun gl(x: Double): String {
        val len = GL.length
        val idx = (floor(x * len).toInt() % len + len) % len
        return GL[idx].toString()
    }

    // ─── easing ───
    fun ez(k: String, x: Double): Double = when (k) {
        "lin" -> x
        "o5" -> o5(x)
        "sp" -> sp(x)
        "bo" -> bounce(x)
        "bk" -> { val c3 = 2.70158; val c1 = 1.70158; 1 + c3 * (x - 1).pow(3) + c1 * (x - 1).pow(2) }
        "el" -> if (x <= 0) 0.0 else if (x >= 1) 1.0 else 1 + 2.0.pow(-10 * x) * sin((10 * x - 0.75) * TAU / 3)
        else -> o3(x) // "o3" + mặc định
    }

    // ─── dạng sóng cho khoá lặp ───
    fun shape(s: String, f: Double): Double = when (s) {
        "s" -> sin(TAU * f)
        "c" -> cos(TAU * f) - 1
        "k" -> 1.0
        "t" -> f - floor(f)
        "S" -> (f - floor(f)) * 2 - 1
        "q" -> if (sin(TAU * f) >= 0) 1.0 else -1.0
        "Q" -> if (sin(TAU * f) > 0) 1.0 else 0.0
        "a" -> abs(sin(PI * f))
        "p" -> (1 - cos(TAU * f)) / 2
        "h" -> max(0.0, sin(TAU * f)).pow(6)
        "d" -> { val q = f - floor(f); if (q < .35) 1 - o3(q / .35) else 0.0 }
        else -> 0.0
    }

    // ─── trạng thái 1 chữ ───
    data class CS(
        var dx: Double = 0.0, var dy: Double = 0.0, var sx: Double = 1.0, var sy: Double = 1.0,
        var rot: Double = 0.0, var kx: Double = 0.0, var a: Double = 1.0, var blur: Double = 0.0,
        var show: Double = 1.0, var rgb: Double = 0.0, var gl: Double = 0.0, var gx: Double = 0.0,
        var gy: Double = 0.0, var sp: Double = 0.0, var grot: Double = 0.0,
        var ch: String? = null,
    ) {
        /**
         * Unknown keys are ignored, so a recipe property outside these fifteen names has no
         * visible effect.
         */
        fun set(k: String, v: Double) {
            when (k) {
                "dx" -> dx = v; "dy" -> dy = v; "sx" -> sx = v; "sy" -> sy = v
                "rot" -> rot = v; "kx" -> kx = v; "a" -> a = v; "blur" -> blur = v; "show" -> show = v
                "rgb" -> rgb = v; "gl" -> gl = v; "gx" -> gx = v; "gy" -> gy = v
                "sp" -> sp = v; "grot" -> grot = v
            }
        }
        /**
         * Unknown keys read as 0.0, matching the fallback used for keys missing from REST.
         */
        fun get(k: String): Double = when (k) {
            "dx" -> dx; "dy" -> dy; "sx" -> sx; "sy" -> sy; "rot" -> rot; "kx" -> kx
            "a" -> a; "blur" -> blur; "show" -> show; "rgb" -> rgb; "gl" -> gl
            "gx" -> gx; "gy" -> gy; "sp" -> sp; "grot" -> grot
            else -> 0.0
        }
    }

    /**
     * Starts from the CS defaults, which equal REST, so any key not in `d` stays at rest.
     */
    fun cs(d: Map<String, Double>, ch: String? = null): CS {
        val s = CS(); for ((k, v) in d) s.set(k, v); s.ch = ch; return s
    }

    private fun m(vararg p: Pair<String, Double>) = mapOf(*p)

    /**
     * Modulo whose result lies in [0, b) for positive b. For example, rem(-0.3, 1.0) = 0.7, where
     * a plain % would give -0.3.
     */
    private fun rem(a: Double, b: Double): Double = ((a % b) + b) % b

    // ─── hiệu ứng vào dựng sẵn: hàm (t, i, n) ───
    fun vaoHand(name: String): ((Double, Int, Int) -> CS)? = when (name) {
        "gian-ngang" -> { t, i, _ -> val p = sp(pT(t, i, dur = 0.6)); cs(m("sx" to lerp(3.0, 1.0, p), "sy" to lerp(0.2, 1.0, p), "a" to cl(2 * p))) }
        "xep-zigzag" -> { t, i, _ -> val p = o3(pT(t, i)); cs(m("dy" to (if (i % 2 == 0) -1.0 else 1.0) * (1 - p) * 0.8, "a" to p)) }
        "bung-tu-giua" -> { t, i, n -> val p = o3(cl(t / 0.7)); cs(m("dx" to ((n - 1) / 2.0 - i) * 0.55 * (1 - p), "a" to p)) }
        "thu-nho" -> { t, i, _ -> val p = o3(pT(t, i)); cs(m("sx" to lerp(3.0, 1.0, p), "sy" to lerp(3.0, 1.0, p), "a" to p)) }
        "phong-to" -> { t, i, _ -> val p = o3(pT(t, i)); cs(m("sx" to p, "sy" to p, "a" to cl(2 * p))) }
        "keo-doc" -> { t, i, _ -> val p = sp(pT(t, i, dur = 0.6)); cs(m("sy" to lerp(3.0, 1.0, p), "sx" to lerp(0.3, 1.0, p), "a" to cl(2 * p))) }
        "keo-man" -> { t, i, _ -> val p = o3(pT(t, i)); cs(m("sy" to p, "dy" to -(1 - p) * 0.5, "show" to if (t > i * 0.06) 1.0 else 0.0)) }
        "bat-len" -> { t, i, _ -> val p = sp(pT(t, i, dur = 0.6)); cs(m("sx" to p, "sy" to p, "a" to cl(3 * p))) }
        "bay-len" -> { t, i, _ -> val p = o5(pT(t, i, dur = 0.8)); cs(m("dy" to (1 - p) * 3, "blur" to (1 - p) * 0.15, "a" to p)) }
        "tram-xuong" -> { t, i, _ -> val p = o3(pT(t, i)); cs(m("dy" to -(1 - p) * 1.2, "sy" to lerp(1.6, 1.0, p), "sx" to lerp(0.7, 1.0, p), "a" to p)) }
        "nghieng-vao" -> { t, i, _ -> val p = o3(pT(t, i)); cs(m("kx" to -(1 - p), "dx" to (1 - p), "a" to p)) }
        "lat-3d" -> { t, i, _ -> val p = o3(pT(t, i)); cs(m("sy" to sin(PI * p / 2), "a" to p)) }
        "lat-ngang" -> { t, i, _ -> val p = o3(pT(t, i)); cs(m("sx" to sin(PI * p / 2), "a" to p)) }
        "mo-dan" -> { t, i, _ -> cs(m("a" to pT(t, i))) }
        "mo-net" -> { t, i, _ -> val p = pT(t, i, dur = 0.6); cs(m("blur" to (1 - p) * 0.25, "sx" to 1 + (1 - p) * 0.3, "sy" to 1 + (1 - p) * 0.3, "a" to p)) }
        "chop-sang" -> { t, i, _ -> val p = pT(t, i, dur = 0.6, st = 0.05); cs(m("a" to (if (p >= 1) 1.0 else if (h(floor(t * 20), i.toDouble()) > 0.5) p else 0.0))) }
        "go-chu" -> { t, i, _ -> cs(m("show" to if (t >= i * 0.06) 1.0 else 0.0)) }
        "truot-trai" -> { t, i, _ -> val p = pT(t, i); cs(m("dx" to -(1 - o3(p)) * 1.5, "a" to p)) }
        "truot-phai" -> { t, i, _ -> val p = pT(t, i); cs(m("dx" to (1 - o3(p)) * 1.5, "a" to p)) }
        "truot-xuong" -> { t, i, _ -> val p = pT(t, i); cs(m("dy" to -(1 - o3(p)) * 0.6, "a" to p)) }
        "truot-len" -> { t, i, _ -> val p = pT(t, i); cs(m("dy" to (1 - o3(p)) * 0.6, "a" to p)) }
        "bay-tu-do" -> { t, i, _ -> val p = o5(pT(t, i, dur = 0.9, st = 0.03)); cs(m("dx" to (h(i.toDouble(), 1.0) - 0.5) * 8 * (1 - p), "dy" to (h(i.toDouble(), 2.0) - 0.5) * 5 * (1 - p), "rot" to (h(i.toDouble(), 3.0) - 0.5) * 6 * (1 - p), "a" to cl(2 * p))) }
        "tu-xa" -> { t, i, _ -> val p = o3(pT(t, i, dur = 0.7)); cs(m("sx" to lerp(0.2, 1.0, p), "sy" to lerp(0.2, 1.0, p), "dy" to (1 - p) * -0.8, "blur" to (1 - p) * 0.1, "a" to p)) }
        "roi-nay" -> { t, i, _ -> val p = pT(t, i, dur = 0.8); cs(m("dy" to -(1 - bounce(p)) * 1.2, "a" to cl(4 * p))) }
        "lo-xo" -> { t, i, _ -> val p = sp(pT(t, i, dur = 0.7)); cs(m("dy" to 1 - p, "a" to cl(3 * p))) }
        "bung-no" -> { t, i, _ -> val p = o5(pT(t, i, dur = 0.7, st = 0.02)); cs(m("sx" to lerp(4.0, 1.0, p), "sy" to lerp(4.0, 1.0, p), "rot" to (h(i.toDouble(), 4.0) - 0.5) * 3 * (1 - p), "a" to p)) }
        "nay-cao" -> { t, i, _ -> val p = pT(t, i, dur = 0.5); val s = if (p < 0.6) o3(p / 0.6) * 1.3 else lerp(1.3, 1.0, o3((p - 0.6) / 0.4)); cs(m("sx" to s, "sy" to s, "a" to cl(3 * p))) }
        "xoay-tron" -> { t, i, _ -> val p = o3(pT(t, i, dur = 0.7)); cs(m("rot" to (1 - p) * TAU, "sx" to p, "sy" to p)) }
        "cuon-len" -> { t, i, _ -> val p = o3(pT(t, i)); cs(m("dy" to (1 - p) * 0.8, "rot" to (1 - p) * 1.2, "a" to p)) }
        "rung-vao" -> { t, i, _ -> val p = pT(t, i, dur = 0.6, st = 0.03); cs(m("dx" to sin(50 * p) * (1 - p) * 0.15, "a" to cl(3 * p))) }
        "con-lac" -> { t, i, _ -> val p = pT(t, i, dur = 0.9, st = 0.05); cs(m("rot" to cos(12 * p) * (1 - p) * 0.8, "a" to cl(5 * p))) }
        "hop-lai" -> { t, i, n -> val p = o3(cl(t / 0.7)); cs(m("dx" to (i - (n - 1) / 2.0) * 0.6 * (1 - p), "a" to p)) }
        "dot-sang" -> { t, i, _ -> val p = pT(t, i); cs(m("blur" to (1 - p) * 0.08, "sx" to 1 + (1 - p) * 0.1, "sy" to 1 + (1 - p) * 0.1, "a" to cl(2 * p))) }
        "lac-vao" -> { t, i, _ -> val p = pT(t, i, dur = 0.8); cs(m("rot" to sin(18 * p) * (1 - p) * 0.5, "a" to cl(4 * p))) }
        "xoay-vao" -> { t, i, _ -> val p = o3(pT(t, i, dur = 0.6)); cs(m("rot" to -(1 - p) * 1.5, "sx" to p, "sy" to p, "a" to p)) }
        "song-vao" -> { t, i, _ -> val p = pT(t, i, dur = 0.8); cs(m("dy" to sin(10 * p) * (1 - p) * 0.4, "a" to cl(3 * p))) }
        "giai-ma" -> { t, i, _ -> val p = pT(t, i, dur = 0.6, st = 0.05); if (p >= 1) CS() else cs(m("a" to cl(4 * p)), ch = gl(h(floor(t * 20), i.toDouble()))) }
        "mua-chu" -> { t, i, n -> val pd = h(i.toDouble(), 7.0) * 0.04 * n; val q = cl((t - pd) / 0.6); cs(m("dy" to -(1 - bounce(q)) * 2.5, "a" to cl((t - pd) * 20))) }
        "ngau-nhien" -> { t, i, n -> cs(m("a" to cl((t - h(i.toDouble(), 9.0) * 0.06 * n) / 0.25))) }
        else -> null
    }

    // ─── hiệu ứng lặp dựng sẵn ───
    fun lapHand(name: String): ((Double, Int, Int) -> CS)? = when (name) {
        "lap-lanh" -> { t, i, _ -> cs(m("a" to 0.55 + 0.45 * sin(6 * t - i * 0.8))) }
        "nhay-tung-chu" -> { t, i, _ -> val q = rem(1.2 * t - i * 0.1, 1.0); cs(m("dy" to (if (q < .3) -sin(q / .3 * PI) * 0.35 else 0.0))) }
        "lat-lap" -> { t, i, _ -> cs(m("sx" to cos(3 * t + i * 0.3))) }
        "rung" -> { t, i, _ -> cs(m("dx" to sin(60 * t + i) * 0.03, "dy" to cos(53 * t + i * 2) * 0.03)) }
        "nhap-nhay" -> { t, i, _ -> cs(m("a" to (if (h(floor(t * 15), i.toDouble()) > 0.88) 0.2 else 1.0))) }
        "go-lai" -> { t, i, _ -> cs(m("show" to if (i < floor(t % 3 / 0.1)) 1.0 else 0.0)) }
        "song" -> { t, i, _ -> cs(m("dy" to sin(6 * t - i * 0.6) * 0.12)) }
        "tho" -> { t, _, _ -> val s = 1 + sin(2 * t) * 0.05; cs(m("sx" to s, "sy" to s)) }
        "nhun-nhay" -> { t, i, _ -> cs(m("dy" to -kotlin.math.abs(sin(5 * t - i * 0.4)) * 0.25)) }
        "song-ngang" -> { t, i, _ -> cs(m("dx" to sin(6 * t - i * 0.6) * 0.06)) }
        "noi-bong" -> { t, _, _ -> cs(m("dy" to sin(2 * t) * 0.08)) }
        "run-ray" -> { t, i, _ -> val f = floor(t * 30); cs(m("dx" to (h(f, i.toDouble()) - 0.5) * 0.04, "dy" to (h(f, (i + 50).toDouble()) - 0.5) * 0.04)) }
        "du-du" -> { t, _, _ -> cs(m("rot" to sin(3 * t) * 0.25)) }
        "nhip-tim" -> { t, _, _ -> val ph = (t % 0.8) / 0.8; val s = 1 + Math.exp(-8 * ph) * 0.14; cs(m("sx" to s, "sy" to s)) }
        "nghieng-lac" -> { t, _, _ -> cs(m("kx" to sin(3 * t) * 0.25)) }
        "giai-ma-lap" -> { t, i, _ -> if (h(floor(t * 8), i.toDouble()) > 0.9) cs(emptyMap(), ch = gl(h(floor(t * 8), (i + 9).toDouble()))) else CS() }
        "trong-luc" -> { t, i, _ -> val q = rem(1.4 * t - i * 0.08, 1.0); cs(m("dy" to -2 * q * (1 - q))) }
        "lac-lu" -> { t, i, _ -> cs(m("rot" to sin(4 * t + i * 0.5) * 0.2)) }
        "giat-glitch" -> { t, i, _ -> val r = h(floor(t * 12), i.toDouble()); if (r > 0.85) cs(m("dx" to (r - 0.92) * 1.5, "sx" to 1.1)) else CS() }
        "cao-su" -> { t, i, _ -> val s = sin(8 * t + i * 0.5) * 0.12; cs(m("sx" to 1 + s, "sy" to 1 - s)) }
        "xoay-lap" -> { t, i, _ -> cs(m("rot" to 2 * t + i)) }
        "dap-nhac" -> { t, _, _ -> val ph = (t % 0.5) / 0.5; val s = 1 + Math.exp(-6 * ph) * 0.1; cs(m("sx" to s, "sy" to s)) }
        else -> null
    }

    // ─── tra id → hoạt ảnh: công thức JSON trước, rồi hiệu ứng vào (tiền tố "ra-" chạy ngược), rồi lặp ───
    class An(val kind: Kind, val f: (Double, Int, Int) -> CS, val span: ((Int) -> Double)?, val gc: String?, val cur: String?, val cc: String?)
    /**
     * `anim` assigns VAO to forward entry functions, RA to time-reversed ones and LAP to looping
     * ones. Only VAO and RA built from recipes carry a span.
     */
    enum class Kind { VAO, RA, LAP }

    /**
     * Reads `du` on every call, so ids resolve against whatever data `nap` loaded last. Returns
     * null for an empty id or one that matches nothing.
     */
    fun anim(id0: String): An? {
        // The alias is followed only once; an alias that points to another alias is not followed
        // again.
        val id = (du.amap[id0] ?: id0)
        if (id.isEmpty()) return null
        val cc = du.cc[id]
        if (cc != null) {
            if (cc.isLoop) return An(Kind.LAP, loopRecipe(cc), null, cc.gc, cc.cur, cc.cc)
            val bp = inRecipe(cc)
            val f = bp.first; val span = bp.second
            // Time runs backward from the span and the index is mirrored. With n = 3, st 0.05, d
            // 0.5 and order "l", the span is 0.6. At t = 0.1, character 0 is evaluated as index 2
            // at local time 0.4 (p 0.8), while character 2 is still at p 1, so the first character
            // leaves first.
            return if (id.startsWith("out--")) An(Kind.RA, { t, i, n -> f(span(n) - t, n - 1 - i, n) }, span, cc.gc, cc.cur, cc.cc)
                   else An(Kind.VAO, f, span, cc.gc, cc.cur, cc.cc)
        }
        // Built-in entry effects have no span, so callers get null there.
        vaoHand(id)?.let { return An(Kind.VAO, it, null, null, null, null) }
        // Built-in effects have no span, so the reversal uses 1 + n * 0.09 instead; for n = 10
        // that is 1.9 s. This branch is reached only when the full id matched neither a recipe nor
        // a built-in entry effect.
        if (id.startsWith("ra-")) vaoHand(id.drop(3))?.let { f -> return An(Kind.RA, { t, i, n -> f(1 + n * 0.09 - t, n - 1 - i, n) }, null, null, null, null) }
        lapHand(id)?.let { return An(Kind.LAP, it, null, null, null, null) }
        return null
    }

    /**
     * Rank is the number of stagger steps before a character starts. With n = 5 and "c", index 0
     * gets 2 and index 2 gets 0, so the middle starts first. "x" gives fractional ranks below n -
     * 1.
     */
    private fun rank(o: String, i: Int, n: Int): Double = when (o) {
        "a" -> 0.0
        "c" -> kotlin.math.abs(i - (n - 1) / 2.0)
        "r" -> (n - 1 - i).toDouble()
        "x" -> h(i.toDouble(), 5.0) * (n - 1)
        else -> i.toDouble()
    }

    /** Công thức vào → (hàm trạng thái, tổng thời lượng theo số chữ n). */
    fun inRecipe(r: Recipe): Pair<(Double, Int, Int) -> CS, (Int) -> Double> {
        val o = r.o; val st = r.st; val d = r.d
        // Time until the last-ranked character finishes. With n = 5, st 0.05 and d 0.5, this gives
        // 0.7 for "l" and 0.6 for "c". For "x" it is an upper bound, because the hashed ranks stay
        // below n - 1.
        val span = { n: Int -> (if (o == "a") 0.0 else if (o == "c") (n - 1) / 2.0 else (n - 1).toDouble()) * st + d }
        // Builds a fresh CS on every call and keeps no state between frames, so any t can be
        // sampled in any order.
        val f = { t: Double, i: Int, n: Int ->
            val t0 = t - rank(o, i, n) * st
            val p = if (d > 0) cl(t0 / d) else if (t0 >= 0) 1.0 else 0.0
            val q = ez(r.e, p)
            val s = CS()
            for ((k, v) in r.f) {
                // The hash seed depends on the key's length. For example, "rot" gives h(i, 24)
                // mapped to [-1, 1) and scaled by v.
                val from = if (k in r.r) (h(i.toDouble(), k.length * 7 + 3.0) * 2 - 1) * v else v
                // Easings that overshoot (sp, bk, el) carry the value past REST before it settles.
                s.set(k, lerp(from, REST[k] ?: 0.0, q))
            }
            if (!r.hasA) s.a = if (r.af != 0.0) cl(p / r.af) else if (t0 >= 0) 1.0 else 0.0
            for ((k, w) in r.w) {
                // A wobbled key also listed in `f` builds on its eased value; otherwise it builds
                // on REST. With w = (0.2, 3) at p = 1/12 the sine is 1, adding 0.2 * 11/12 ≈
                // 0.183.
                val base = if (k in r.f) s.get(k) else (REST[k] ?: 0.0)
                s.set(k, base + w.first * sin(w.second * p * TAU) * (1 - p))
            }
            if (r.hasSc && p > 0 && p < 0.85) s.ch = gl(h(floor(t * 20), i.toDouble()))
            s
        }
        return f to span
    }

    /** Công thức lặp → hàm thuần theo t và i. */
    fun loopRecipe(r: Recipe): (Double, Int, Int) -> CS = { t, i, _ ->
        val s = CS()
        for ((lv, k) in r.l.withIndex()) {
            // The per-character phase offset makes neighbouring characters lag each other,
            // producing a travelling wave along the text.
            val ph = k.tanSo * t + i * k.lech
            // Noise steps four times per phase unit and lies in [-1, 1). The key's position lv
            // enters the seed so that two noise keys on one character differ.
            val u = if (k.hinh == "n") (h(floor(ph * 4), (i * 13 + lv).toDouble()) * 2 - 1) else shape(k.hinh, ph)
            // Each key sets its property to REST plus amplitude times the waveform. For example,
            // "sy" with amplitude 0.1 and shape "s" swings between 0.9 and 1.1.
            s.set(k.k, (REST[k.k] ?: 0.0) + k.amp * u)
        }
        if (r.hasSc && h(floor(t * 10), (i + 77).toDouble()) < r.sc * 0.3) s.ch = gl(h(floor(t * 10), (i + 9).toDouble()))
        s
    }
}
