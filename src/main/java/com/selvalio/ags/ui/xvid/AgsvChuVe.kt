/*
 * Turns a string into one outline Path per grapheme and draws the glyphs, animated, on an Android
 * Canvas. font() resolves a Typeface from a bundled asset, from a file returned by fontTai, or
 * from a default, and glyph() builds each outline around its own centre; both results are memoised
 * in maps guarded by one lock. ve() holds that lock while it asks AgsvChuAnim for each glyph's
 * state and computes every position. It then draws the per-glyph effects, then each style layer
 * through vecLayer, then an optional cursor decoration. placeGlyph moves the canvas into one
 * glyph's local frame, so every fill and layer draws around (0,0).
 */
package com.selvalio.ags.ui.xvid

import android.content.res.AssetManager
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renderer chữ hoạt hình trên Canvas: nạp font (asset agsvtext/ hoặc
 * [fontTai]), cache glyph dạng Path, áp anim từng chữ và các lớp [vecLayer].
 * Mọi lần vẽ chạy trong synchronized.
 *
 * @param assets AssetManager của app (để nạp font).
 */
class AgsvChuVe(private val assets: AssetManager?) {

    /**
     * path is drawn around x=0, with its baseline shifted down by mid; adv is the measured advance
     * width and mid is that baseline offset in pixels.
     */
    data class Glyph(val path: Path, val adv: Double, val mid: Double)

    /**
     * One monitor guards both caches and all drawing; the nested calls from ve into glyph and font
     * re-enter it, because JVM monitors are reentrant.
     */
    private val lock = Any()
    /**
     * Keys are "id|wght", so the "id|" prefix match in xoaCache clears every weight of one family.
     */
    private val fontCache = HashMap<String, Typeface>()
    /**
     * Keys are "fontId|size|wght|char", so the same character at another size or weight is a
     * separate entry.
     */
    private val glyphCache = HashMap<String, Glyph>()

    /** Xóa cache glyph+font của 1 họ font — lần vẽ sau nạp lại. Trả true nếu có glyph bị xóa. */
    fun xoaCache(id: String): Boolean {
        synchronized(lock) {
            // Font entries are dropped too, but the return value reports only whether glyph
            // entries were removed.
            fontCache.keys.removeAll { it.startsWith("$id|") }
            return glyphCache.keys.removeAll { it.startsWith("$id|") }
        }
    }

    /**
     * Both members are shared by every instance; fontTai is volatile, so a resolver set on one
     * thread is seen by drawing threads.
     */
    companion object {
        /** Tỉ lệ giữa-dòng/cỡ chữ theo từng font. */
        val MID_TI_LE = mapOf(
            "Phudu" to 0.33672, "Exo" to 0.25391, "Be Vietnam Pro" to 0.29047,
            "Lexend" to 0.30000, "Anton" to 0.28141, "Space Grotesk" to 0.27109,
            "JetBrains Mono" to 0.27266, "Playfair Display" to 0.31172,
            "IBM Plex Mono" to 0.28844, "Unbounded" to 0.30234
        )

        /**
         * Giải font theo tên NGOÀI danh sách font có sẵn.
         * Trả file .ttf/.otf hoặc null.
         */
        @Volatile
        var fontTai: (String) -> File? = { null }
    }

    /** Glyph -> Path (cache theo font+size+wght+char). */
    fun glyph(ch: String, fontId: String, sz: Double, wght: Double): Glyph = synchronized(lock) {
        val key = "$fontId|$sz|$wght|$ch"
        // A hit returns before any Paint is built.
        glyphCache[key]?.let { return it }
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.typeface = font(fontId, wght)
        p.textSize = sz.toFloat()
        val adv = p.measureText(ch).toDouble()
        val fm = p.fontMetrics
        // Uses the table ratio, with an empty id looked up under the default family; otherwise
        // derives it from metrics. Example: ascent −0.9·sz and descent 0.2·sz give 0.7/2 = 0.35,
        // minus 0.08 = 0.27, so mid = 0.27·sz.
        val mt = MID_TI_LE[fontId.ifEmpty { "Phudu" }]
            ?: (((-fm.ascent - fm.descent) / 2) / sz - 0.08)
        val mid = mt * sz
        val path = Path()
        // x = −adv/2 centres the outline horizontally on the origin, and y = mid puts the baseline
        // below it, so the glyph's middle sits near y = 0.
        p.getTextPath(ch, 0, ch.length, (-adv / 2).toFloat(), mid.toFloat(), path)
        val g = Glyph(path, adv, mid)
        // Caches only bundled families, the empty default, or families fontTai currently resolves;
        // a glyph drawn with a fallback face is rebuilt on a later call, the same rule font()
        // applies.
        if (fontId in AgsvChuAnim.du.fonts || fontId.isEmpty() || fontTai(fontId) != null) {
            glyphCache[key] = g
            // Over 4000 entries the whole map is emptied, not trimmed one entry at a time.
            if (glyphCache.size > 4000) glyphCache.clear()
        }
        return g
    }

    /**
     * Width of the whole string as the sum of grapheme advances; as a side effect it fills the
     * glyph cache.
     */
    fun measure(s: String, fontId: String, sz: Double, wght: Double = 800.0): Double =
        graphemes(s).sumOf { glyph(it, fontId, sz, wght).adv }

    // ─── Font loading (variable wght via Typeface.Builder) ────────────

    fun font(id: String, wght: Double): Typeface = synchronized(lock) {
        val key = "$id|$wght"
        fontCache[key]?.let { return it }
        // Họ có trong du.fonts → asset agsvtext/. Họ ngoài danh sách → fontTai.
        // Không tìm được file cho họ ngoài danh sách → rơi về mặc định và KHÔNG cache.
        var rơiVềMặcĐịnh = false
        // A non-null file name means the family is bundled under agsvtext/.
        val tenTep = AgsvChuAnim.du.fonts[id]
        // The builder is kept as a factory, so each of the two build attempts below starts from a
        // fresh Typeface.Builder.
        val builder: (() -> Typeface.Builder)? = when {
            tenTep != null && assets != null ->
                { { Typeface.Builder(assets, "agsvtext/$tenTep") } }
            // An unbundled, non-empty family goes to fontTai; if that returns null, the fallback
            // flag is set and the default builder below is used.
            tenTep == null && id.isNotEmpty() ->
                fontTai(id)?.let { f -> { Typeface.Builder(f) } } ?: run { rơiVềMặcĐịnh = true; null }
            else -> null
        } ?: if (assets != null) {
            // Reached when no builder was chosen: one id maps to its own asset and every other id
            // to the default asset; with null assets there is no builder, so the result is
            // DEFAULT_BOLD.
            val f = if (id == "Exo") "Exo.ttf" else "Phudu.ttf"
            val macDinh: () -> Typeface.Builder = { Typeface.Builder(assets, "agsvtext/$f") }
            macDinh
        } else null
        // First tries the variable wght axis (the weight is truncated, so 650.7 becomes 650); if
        // that throws or yields null, it builds without variation, and as a last resort uses
        // DEFAULT_BOLD.
        val base = runCatching { builder?.invoke()?.setFontVariationSettings("'wght' ${wght.toInt()}")?.build() }.getOrNull()
            ?: runCatching { builder?.invoke()?.build() }.getOrNull()
            ?: Typeface.DEFAULT_BOLD
        // A fallback face is not cached, so a family that fontTai resolves later gets its real
        // font on the next call.
        if (!rơiVềMặcĐịnh) {
            fontCache[key] = base
            // Over 200 entries the whole font map is emptied.
            if (fontCache.size > 200) fontCache.clear()
        }
        return base
    }

    /** Vẽ chuỗi hoạt hình [s] tâm (X,Y). [tIn]: thời gian tuyệt đối của anim. */
    fun ve(
        cv: Canvas, s: String, X: Double, Y: Double, sz: Double,
        style: String, animId: String, tIn: Double?, fontId: String,
        wght: Double = 800.0, donVi: String = "chu", tre: Double? = null,
        alpha: Double = 1.0
    ) {
      // The whole draw holds the lock, so cache trims cannot run between measuring and drawing.
      synchronized(lock) {
        // An unknown style uses the "thuong" layers; if that key is also missing, no layers are
        // drawn.
        val layers = AgsvChuAnim.du.styles[style] ?: AgsvChuAnim.du.styles["thuong"] ?: emptyList()
        val an = AgsvChuAnim.anim(animId)
        // Without a time, RA animations are evaluated at 0 and all others at 1e9, a very late
        // time.
        val tt = tIn ?: if (an?.kind == AgsvChuAnim.Kind.RA) 0.0 else 1e9
        val gl = graphemes(s)
        // A string with no graphemes draws nothing, not even the cursor.
        if (gl.isEmpty()) return
        val glyphs = gl.map { glyph(it, fontId, sz, wght) }
        val tot = glyphs.sumOf { it.adv }
        // xc tracks each glyph's left edge, starting at −tot/2 so the run is centred on X.
        var xc = -tot / 2
        // Trạng thái anim và vị trí của từng chữ.
        val ks = ArrayList<AnimatedGlyph>(gl.size)
        for (i in gl.indices) {
            // "dong" evaluates the whole line as unit 0 of 1. "chu" with tre staggers by time:
            // with tre 0.1 and tt 1.0, glyph 2 is evaluated at 0.8 as index 0. Otherwise f gets
            // the real index and count.
            val s: AgsvChuAnim.CS = if (donVi == "dong")
                an?.f?.invoke(tt, 0, 1) ?: AgsvChuAnim.CS()
            else if (tre != null && donVi == "chu")
                an?.f?.invoke(tt - i * tre, 0, gl.size) ?: AgsvChuAnim.CS()
            else
                an?.f?.invoke(tt, i, gl.size) ?: AgsvChuAnim.CS()
            val sp = s.sp
            // auto is the centre of glyph i measured from the string centre.
            val auto = xc + glyphs[i].adv / 2
            // The offset along the line (auto plus sp·sz per step from the middle index) is
            // rotated by grot around (X,Y), then shifted by dx,dy in size units. With 3 glyphs,
            // i=0 is one step left, adding −sp·sz. gx keeps the unrotated auto.
            ks.add(AnimatedGlyph(s, X + (auto + (i - (gl.size - 1) / 2.0) * sp * sz) * cos(s.grot) + s.dx * sz, Y + (auto + (i - (gl.size - 1) / 2.0) * sp * sz) * sin(s.grot) + s.dy * sz, xc + glyphs[i].adv / 2))
            xc += glyphs[i].adv
        }
        // A single Paint is reused; fillGlyph resets it before each fill, so no shadow or colour
        // carries over.
        val pt = Paint(Paint.ANTI_ALIAS_FLAG)  // dùng CHUNG, reset mỗi lần fill
        for (i in gl.indices) {
            val k = ks[i]
            // Hidden glyphs and spaces are skipped here, but their advance is already counted in
            // the positions.
            if (!isVisible(k, gl[i])) continue
            val g2 = glyphFor(ks, glyphs, fontId, sz, wght, i)
            // Bóng trắng (gx,gy) — thủ công 2 lớp lệch hai phía, không dùng setShadowLayer
            if (k.s.gx != 0.0 || k.s.gy != 0.0) for (m in listOf(-1.0, 1.0)) placeGlyph(cv, k, alpha) {
                a -> cv.translate((k.s.gx * m * sz).toFloat(), (k.s.gy * m * sz).toFloat())
                fillGlyph(pt, cv, g2.path, AgsvMau.color("#fff"), a * 0.4)
            }
            // Two colour-split copies are shifted left and right by rgb·sz, the magenta-like one
            // to the left.
            if (k.s.rgb != 0.0) for ((c, m) in listOf("rgba(255,0,80,.85)" to -1.0, "rgba(0,230,255,.85)" to 1.0))
                placeGlyph(cv, k, alpha) { a -> cv.translate((k.s.rgb * m * sz).toFloat(), 0f); fillGlyph(pt, cv, g2.path, AgsvMau.color(c), a) }
            if (k.s.gl > 0.0) {
                // With "hue", the hue is (t·90 + i·25) mod 360, so at t=2 glyph 1 gets 205;
                // otherwise gc is used as a colour, or white.
                val col = when (an?.gc) {
                    "hue" -> "hsl(${((tT(tIn) * 90 + i * 25).toInt()) % 360},100%,60%)"
                    else -> an?.gc ?: "#ffffff"
                }
                // Fill alpha is capped at one times gl, and the shadow radius grows as gl·0.6·sz.
                placeGlyph(cv, k, alpha) { a -> fillGlyph(pt, cv, g2.path, AgsvMau.color(col), a * minOf(1.0, k.s.gl),
                    (k.s.gl * 0.6 * sz) to AgsvMau.color(col)) }
            }
        }
        // Layers form the outer loop, so each layer covers every glyph before the next layer draws
        // on top. Layers receive tIn or 0, not tt.
        for (ly in layers) for (i in gl.indices) {
            val k = ks[i]; if (!isVisible(k, gl[i])) continue
            val g2 = glyphFor(ks, glyphs, fontId, sz, wght, i)
            placeGlyph(cv, k, alpha) { a -> vecLayer(cv, ly, g2, sz, glyphs[i].adv, k.gx, tot, tIn ?: 0.0, k.s.blur, a) }
        }
        // Con trỏ/trang trí sau chữ cuối đang hiện; nhấp nháy theo floor(t*3) % 4.
        val cur = an?.cur
        if (an != null && cur != null) {
            var last = -1
            // last is the highest index shown with alpha above 0.01, or −1 when none is shown.
            for (i in ks.indices) if (ks[i].s.show != 0.0 && ks[i].s.a > 0.01) last = i
            // The phase steps 0–3 three times per second; the cursor is hidden on phase 3, so it
            // shows three quarters of the time.
            val soNet = Math.floor(tT(tIn) * 3).toInt() % 4
            // The cursor shows while a later glyph is still hidden; once all are shown, it shows
            // only for VAO animations, until 0.4 past span(count).
            if ((if (last < gl.size - 1) true else an.kind == AgsvChuAnim.Kind.VAO && tt < (an.span?.invoke(gl.size) ?: 0.0) + 0.4)
                && soNet != 3) {
                // With nothing shown, the cursor sits at the string's left edge; otherwise at the
                // right edge of the last shown glyph, since x is a glyph centre.
                val cursorX = if (last < 0) X - tot / 2 else ks[last].x + glyphs[last].adv / 2
                cv.save(); cv.translate(cursorX.toFloat(), Y.toFloat())
                drawDecoration(cv, cur, an.cc, sz, alpha); cv.restore()
            }
        }
      }
    }

    /**
     * A substituted character is drawn with its own outline, but keeps the position computed from
     * the original glyph's advance.
     */
    private fun glyphFor(ks: List<AnimatedGlyph>, gl: List<Glyph>, fontId: String, sz: Double, wght: Double, i: Int): Glyph {
        // ch: anim có thể thay ký tự của chữ
        val ch = ks[i].s.ch
        return if (ch != null) glyph(ch, fontId, sz, wght) else gl[i]
    }

    /**
     * Only a grapheme that is exactly one space is treated as blank.
     */
    private fun isVisible(k: AnimatedGlyph, c: String) =
        k.s.show != 0.0 && k.s.a > 0.0 && c != " "

    /** translate(x,y)+rotate(rot+grot)+transform(sx,kx,sy), rồi gọi body với alpha đã nhân. */
    private fun placeGlyph(cv: Canvas, k: AnimatedGlyph, a: Double, body: (Double) -> Unit) {
        // The order is translate, then rotate by rot+grot, then the matrix below, so scale and
        // skew act in the rotated glyph frame.
        cv.save()
        cv.translate(k.x.toFloat(), k.y.toFloat())
        cv.rotate(Math.toDegrees(k.s.rot + k.s.grot).toFloat())
        val m = Matrix().apply {
            // Row-major values give x' = sx·x + kx·sx·y and y' = sy·y: a scale followed by a
            // horizontal skew by kx.
            setValues(floatArrayOf(k.s.sx.toFloat(), (k.s.kx * k.s.sx).toFloat(), 0f,
                0f, k.s.sy.toFloat(), 0f, 0f, 0f, 1f))
        }
        cv.concat(m)
        // The body receives min(1, a) of the glyph times the caller's alpha.
        body(minOf(1.0, k.s.a) * a)
        cv.restore()
    }

    private fun fillGlyph(pt: Paint, cv: Canvas, path: Path, mau: Int, a: Double,
            bong: Pair<Double, Int>? = null) {
        // reset() also clears any shadow layer left by an earlier fill on the shared Paint.
        pt.reset(); pt.isAntiAlias = true; pt.style = Paint.Style.FILL
        pt.color = AgsvMau.nhanA(mau, a)
        // The glow's shadow colour gets the same alpha factor as the fill.
        if (bong != null) pt.setShadowLayer(banKinh(bong.first), 0f, 0f, AgsvMau.nhanA(bong.second, a))
        cv.drawPath(path, pt)
    }

    // ─── con trỏ / trang trí ──────────────────────────────────────────

    private fun drawDecoration(cv: Canvas, kind: String, c: String?, sz: Double, a: Double) {
        // Shapes are sized in multiples of sz around the cursor point, whose y is the text's
        // middle line.
        val p = Paint(Paint.ANTI_ALIAS_FLAG); p.color = AgsvMau.nhanA(AgsvMau.color(c ?: "#fff"), a)
        fun px(v: Double) = (v * sz).toFloat()
        when (kind) {
            "bar" -> cv.drawRect(px(.02), px(-.5), px(.09), px(.5), p)
            "dot" -> cv.drawOval(px(.05), px(.19), px(.23), px(.37), p)
            "arrow" -> {
                val pts = listOf(
                    0.0 to -0.30, 0.0 to 0.30, 0.12 to 0.18, 0.22 to 0.38,
                    0.30 to 0.34, 0.20 to 0.14, 0.36 to 0.12
                )
                val path = Path()
                // The arrow polygon is shifted right by 0.05·sz, so it clears the last glyph.
                pts.forEachIndexed { i, (x, y) ->
                    val ax = px(x + .05); val ay = px(y)
                    if (i == 0) path.moveTo(ax, ay) else path.lineTo(ax, ay)
                }
                path.close(); cv.drawPath(path, p)
            }
            "block" -> cv.drawRect(px(.04), px(-0.42), px(.24), px(.42), p)
            "capsule" -> cv.drawRoundRect(px(.06), px(-.12), px(.48), px(.12),
                px(.12), px(.12), p)
            else -> {
                // loại khác: vẽ chính chuỗi kind như một glyph
                val g = glyph(kind, "", sz * 0.8, 700.0)
                // Any other kind is drawn as text at 0.8 size in the default family; because
                // outlines are centred, it shifts by half the advance, so its left edge lands
                // 0.03·sz after the cursor.
                cv.translate((.03 * sz + g.adv / 2).toFloat(), 0f)
                cv.drawPath(g.path, p)
            }
        }
    }

    // ─── VecLayer: các lớp vẽ theo khung local của glyph ───────────────

    private fun optNumber(obj: JSONObject, k: String, d: Double = 0.0): Double =
        (obj.opt(k) as? Number)?.toDouble() ?: d
    /**
     * A missing or non-string value falls back to "#fff", which suits the colour keys it reads.
     */
    private fun optString(obj: JSONObject, k: String, d: String = "#fff"): String =
        (obj.opt(k) as? String) ?: d

    /**
     * Accepts [offset, colour] pairs or bare colours; three bare colours get stops 0, 0.5 and 1.
     * Malformed entries are skipped, but bare-colour spacing still counts them in n.
     */
    private fun stops(s: JSONArray?): Pair<IntArray, FloatArray> {
        val colors = ArrayList<Int>(); val locs = ArrayList<Float>()
        val n = s?.length() ?: 0
        for (i in 0 until n) {
            val e = s!!.opt(i)
            if (e is JSONArray && e.length() == 2 && e.opt(0) is Number && e.opt(1) is String) {
                colors.add(AgsvMau.color(e.getString(1)))
                locs.add((e.get(0) as Number).toFloat())
            } else if (e is String) {
                // maxOf(1, n − 1) avoids dividing by zero when the array has one entry.
                colors.add(AgsvMau.color(e)); locs.add((i.toDouble() / maxOf(1, n - 1)).toFloat())
            }
        }
        return colors.toIntArray() to locs.toFloatArray()
    }

    private fun gradFill(cv: Canvas, path: Path, s: JSONArray?, x0: Double, y0: Double, x1: Double, y1: Double, a: Double) {
        val (c, l) = stops(s)
        // No usable stops means nothing is drawn.
        if (c.isEmpty()) return
        // A single colour is doubled with stops 0 and 1, since LinearGradient needs at least two
        // colours.
        val cs = if (c.size == 1) intArrayOf(c[0], c[0]) else c
        val ls = if (c.size == 1) floatArrayOf(0f, 1f) else l
        val pt = Paint(Paint.ANTI_ALIAS_FLAG)
        pt.shader = LinearGradient(x0.toFloat(), y0.toFloat(), x1.toFloat(), y1.toFloat(), cs, ls, Shader.TileMode.CLAMP)
        // Paint alpha scales the shader output, so the gradient fades with the glyph.
        pt.alpha = (255 * minOf(1.0, a)).toInt()
        cv.drawPath(path, pt)
    }

    /**
     * The layer's "k" picks what to draw in the glyph-local frame; unknown kinds draw nothing. w
     * is the glyph's advance, gx its centre offset from the string centre, tot the string width.
     * "jitter", "off" and "blur" wrap a nested layer in "l" and recurse.
     */
    fun vecLayer(
        cv: Canvas, ly: JSONObject, g: Glyph, sz: Double, w: Double,
        gx: Double, tot: Double, t: Double, blurK: Double, a: Double
    ) {
        val k = ly.optString("k"); val p = g.path
        when (k) {
            "jitter" -> {
                val l = ly.optJSONObject("l") ?: return
                cv.save()
                // The x shift is (AgsvChuAnim.h(step, gx) − 0.5)·amp·sz; the step is floor(t·fps),
                // so with fps 12 at t=0.5 the step is 6 and the offset changes 12 times per
                // second.
                cv.translate(((AgsvChuAnim.h(kotlin.math.floor(t * optNumber(ly, "fps")), gx) - 0.5) * optNumber(ly, "amp") * sz).toFloat(), 0f)
                vecLayer(cv, l, g, sz, w, gx, tot, t, blurK, a); cv.restore()
            }
            "marker" -> cv.drawRect((-w / 2 - sz * .03).toFloat(), (.02 * sz).toFloat(), (w / 2 + sz * .03).toFloat(), (.38 * sz).toFloat(), vecLayerPaint(a, AgsvMau.color(optString(ly, "c"))))
            "shadow" -> {
                val pt = vecLayerPaint(a, AgsvMau.color(optString(ly, "f")))
                pt.setShadowLayer(banKinh(optNumber(ly, "b") * sz), (optNumber(ly, "dx") * sz).toFloat(), (optNumber(ly, "dy") * sz).toFloat(), AgsvMau.nhanA(AgsvMau.color(optString(ly, "c")), a))
                cv.drawPath(p, pt)
            }
            "stroke" -> strokeLayer(cv, p, a, sz, optString(ly, "c"), optNumber(ly, "w"))
            "box" -> {
                // Padding defaults to 0.06; the box spans ±0.6·sz vertically, and its corner
                // radius is clamped to half the width and half the height.
                val pad = optNumber(ly, "pad", .06); val r = optNumber(ly, "r") * sz
                val rect = RectF((-w / 2 - pad * sz).toFloat(), (-.6 * sz).toFloat(), (w / 2 + pad * sz).toFloat(), (.6 * sz).toFloat())
                cv.drawRoundRect(rect, minOf(r, (rect.width() / 2).toDouble()).toFloat(), minOf(r, (rect.height() / 2).toDouble()).toFloat(), vecLayerPaint(a, AgsvMau.color(optString(ly, "c"))))
            }
            "hue" -> cv.drawPath(p, vecLayerPaint(a, AgsvMau.hsl((((gx / (if (tot == 0.0) 1.0 else tot)) + .5) * 300 + t * optNumber(ly, "speed")) % 360, optNumber(ly, "sat") / 100, optNumber(ly, "lig") / 100)))
            "off" -> {
                val l = ly.optJSONObject("l") ?: return
                cv.save(); cv.translate((optNumber(ly, "dx") * sz).toFloat(), (optNumber(ly, "dy") * sz).toFloat())
                vecLayer(cv, l, g, sz, w, gx, tot, t, blurK, a); cv.restore()
            }
            "blur" -> {
                val l = ly.optJSONObject("l") ?: return
                // The larger blur wins, and only a nested "fill" layer uses it.
                vecLayer(cv, l, g, sz, w, gx, tot, t, maxOf(blurK, optNumber(ly, "b")), a)
            }
            "dash" -> strokeLayer(cv, p, a, sz, optString(ly, "c"), optNumber(ly, "w"), dash = true)
            "fill" -> fillLayer(blurK, cv, p, a, sz, optString(ly, "c"))
            "glow" -> {
                val pt = vecLayerPaint(a, AgsvMau.color(optString(ly, "c")))
                pt.setShadowLayer(banKinh(optNumber(ly, "b") * sz), 0f, 0f, AgsvMau.nhanA(AgsvMau.color(optString(ly, "c")), a))
                cv.drawPath(p, pt)
            }
            "grad" -> gradFill(cv, p, ly.optJSONArray("s"), 0.0, -sz / 2, 0.0, sz / 2, a)
            "glowS" -> {
                val pt = vecLayerPaint(a, AgsvMau.color(optString(ly, "c")))
                pt.style = Paint.Style.STROKE; pt.strokeWidth = (optNumber(ly, "w") * sz).toFloat(); pt.strokeJoin = Paint.Join.ROUND
                pt.setShadowLayer(banKinh(optNumber(ly, "b") * sz), 0f, 0f, AgsvMau.nhanA(AgsvMau.color(optString(ly, "c")), a))
                cv.drawPath(p, pt)
            }
            "gradH" -> gradFill(cv, p, ly.optJSONArray("s"), -gx - tot / 2, 0.0, -gx + tot / 2, 0.0, a)
            "shine" -> {
                // s cycles from −0.3 up to 1.3; with speed 0.6 at t=2 it is 1.2 mod 1.6 − 0.3 =
                // 0.9. The highlight stop sits at s, between base stops at s±0.12, and cl is
                // applied to each position.
                val s = (t * optNumber(ly, "speed", .6) % 1.6) - .3
                val base = optString(ly, "base"); val hi = optString(ly, "hi")
                val s2 = JSONArray().put(JSONArray().put(0).put(base)).put(JSONArray().put(AgsvChuAnim.cl(s - .12)).put(base))
                    .put(JSONArray().put(AgsvChuAnim.cl(s)).put(hi)).put(JSONArray().put(AgsvChuAnim.cl(s + .12)).put(base))
                    .put(JSONArray().put(1).put(base))
                gradFill(cv, p, s2, -gx - tot / 2, 0.0, -gx + tot / 2, 0.0, a)
            }
            "hueGlow" -> {
                // The hue depends only on position, not time, and uses full saturation with 0.6
                // lightness.
                val c = AgsvMau.hsl((((gx / (if (tot == 0.0) 1.0 else tot)) + .5) * 300), 1.0, .6)
                val pt = vecLayerPaint(a, c)
                pt.setShadowLayer(banKinh(.4 * sz), 0f, 0f, AgsvMau.nhanA(c, a))
                cv.drawPath(p, pt)
            }
        }
    }

    private fun vecLayerPaint(a: Double, mau: Int): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AgsvMau.nhanA(mau, a) }

    /** Có blur: vẽ path lệch sang trái 4000px, bóng dời ngược về đúng chỗ → chỉ thấy bóng mờ. */
    private fun fillLayer(blurK: Double, cv: Canvas, p: Path, a: Double, sz: Double, c: String) {
        val m = AgsvMau.color(c)
        if (blurK <= 0) {
            cv.drawPath(p, vecLayerPaint(a, m)); return
        }
        // The shadow offset of +4000 cancels the −4000 translate, so the blurred shadow lands in
        // place while the sharp fill falls outside the visible area.
        val big = 4000f
        cv.save(); cv.translate(-big, 0f)
        val pt = vecLayerPaint(a, m)
        pt.setShadowLayer(banKinh(blurK * sz), big, 0f, AgsvMau.nhanA(m, a))
        cv.drawPath(p, pt)
        cv.restore()
    }

    private fun strokeLayer(cv: Canvas, p: Path, a: Double, sz: Double, c: String, wd: Double, dash: Boolean = false) {
        val pt = vecLayerPaint(a, AgsvMau.color(c))
        pt.style = Paint.Style.STROKE; pt.strokeWidth = (wd * sz).toFloat(); pt.strokeJoin = Paint.Join.ROUND
        // The dash pattern is 0.07·sz on and 0.05·sz off.
        if (dash) pt.pathEffect = DashPathEffect(floatArrayOf((.07 * sz).toFloat(), (.05 * sz).toFloat()), 0f)
        cv.drawPath(p, pt)
    }

    // ─── helpers ──────────────────────────────────────────────────────

    private fun tT(t: Double?) = t ?: 0.0

    /**
     * x and y are the glyph's final canvas centre; gx is its unrotated centre offset from the
     * string centre, which the layers use for horizontal gradients and hues.
     */
    private data class AnimatedGlyph(val s: AgsvChuAnim.CS, val x: Double, val y: Double, val gx: Double)
}
