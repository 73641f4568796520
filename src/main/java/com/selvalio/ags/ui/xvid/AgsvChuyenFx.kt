/*
 * Turns a transition plan into two Media3 GlEffects that redraw each video frame: a transition
 * overlay (PhuChuyen) and a horizontal clip mask (MatQuet). Sh holds the shared GL program and
 * records the input size in configure. On each drawFrame it converts presentation time to seconds,
 * calls the subclass's dat to set uniforms, then draws one full-frame quad. PhuChuyen asks dangPhu
 * which overlays are active and feeds each phase through quet, chay or chop into FS_PHU uniforms.
 * MatQuet asks matQuet for the horizontal range FS_MAT keeps. gain is a separate fade envelope for
 * volume.
 */
package com.selvalio.ags.ui.xvid

import android.content.Context
import android.opengl.GLES20
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.effect.BaseGlShaderProgram
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * Hiệu ứng chuyển cảnh (công thức + shader) dạng GlEffect của Media3.
 * dangPhu(kh,t): danh sách overlay đang phủ tại t.
 *   - Cạnh đầu: không overlay.
 */
object AgsvChuyenFx {

  /** Giá trị giả ngẫu nhiên trong [0, 1) từ (a, b), tính bằng Float. */
  fun hash01(a: Double, b: Double): Double {
    // The result is the fractional part of a scaled sine, so the same (a, b) always gives the same
    // value. For finite x, x - floor(x) already lies in [0, 1).
    val x = sin((127.1 * a + 311.7 * b).toFloat()) * 43758.547f
    return abs(x - floor(x)).toDouble()
  }

  data class Chay(val m: Double, val cx: Double, val cy: Double, val r: Double)
  data class Dai(val y0: Double, val y1: Double, val shift: Double)

  /**
   * The band starts 70 px left of p·w and is 74 px wide, the same 74.0 that FS_PHU hard-codes. For
   * example, p = 0.5 and w = 1000 give a start of 430. PhuChuyen uses only the first value.
   */
  fun quet(p: Double, w: Int): Pair<Double, Double> = (w * p - 70) to 74.0
  fun chay(p: Double, w: Int, h: Int): Chay? {
    // m = sin(πp) is 0 at p = 0 and p = 1 and peaks at 1 when p = 0.5; returning null leaves
    // uChay.m at 0, which switches the glow off. As p goes from 0 to 1, the centre x moves from
    // -0.2w to 1.2w.
    val m = sin(Math.PI * p); if (m < 1e-4) return null
    return Chay(m, (1.4 * p - 0.2) * w, 0.45 * h, 0.75 * w)
  }
  fun chop(p: Double, w: Int, h: Int): Pair<List<Dai>, Double> {
    val m = sin(Math.PI * p); val ds = (0 until 7).map { i ->
      val y0 = hash01(p, i.toDouble()) * h
      // Each band's height is 2–10% of h, with a minimum of 1 px. The seeds i, i+17 and i+41 give
      // three separate values per band, and all of them are fixed for a given p.
      val hh = max(1.0, h * (0.02 + hash01(p, i + 17.0) * 0.08))
      // The shift is up to ±6% of w, scaled by m and rounded to whole pixels. For example, w =
      // 1000, a hash of 0.9 and m = 1 give 0.4·120 = 48 px.
      Dai(y0, minOf(h.toDouble(), y0 + hh), ((hash01(p, i + 41.0) - 0.5) * w * 0.12 * m).roundToLong().toDouble())
    }
    // The white flash strength is 0.7·m², so p = 0.5 gives 0.7 and both ends of the transition
    // give 0.
    return ds to (0.7 * m * m)
  }

  /** Các overlay đang phủ tại t: (effectId, phase). Phase = de(thời gian từ đầu cạnh / chuyen), 1 khi đã qua đoạn chuyển. */
  fun dangPhu(kh: AgsvDung.KeHoach, t: Double): List<Pair<String, Double>> {
    val L = kh.chuyen; val out = ArrayList<Pair<String, Double>>()
    for (c in kh.canh) {
      if (c.dau) continue
      // An edge covers the half-open interval [start, start + dai).
      if (t < c.start || t >= c.start + c.dai) continue
      val p = t - c.start
      // When L is 0 or the transition has ended, the phase is 1, and the tp < 1 check below then
      // drops the edge.
      val tp = if (p < L && L > 0.0) AgsvTrans.de(p / L) else 1.0
      val g = AgsvTrans.geom(c.kieu, tp, 1.0)
      // Several edges can be active at once; their overlays are returned in canh order.
      if (tp < 1 && g.overlay.isNotEmpty()) out.add(g.overlay to tp)                       // chỉ khi chưa hết đoạn chuyển
    }
    return out
  }

  /** Âm lượng tại s trong đoạn dài len: tăng dần trong dan giây đầu, giảm dần trong tat giây cuối. */
  fun gain(s: Double, len: Double, vol: Double, dan: Double, tat: Double): Double {
    // Fade durations are clamped to [0, len]; a duration of 0.01 s or less disables that ramp.
    val dn = min(max(0.0, dan), len); val tt = min(max(0.0, tat), len)
    var g = vol
    if (dn > 0.01 && s < dn) g = vol * max(0.0, s) / dn
    // Taking the min stops a fade-out from raising a fade-in that is still in progress. With len =
    // 10, vol = 1 and tat = 3, s = 8.5 gives 1.5/3 = 0.5.
    if (tt > 0.01 && s > len - tt) g = min(g, vol * max(0.0, len - s) / tt)
    return g
  }

  /** Khoảng ngang (từ, đến) theo tỉ lệ khung cần giữ cho cạnh c tại t; null khi không cắt. */
  fun matQuet(kh: AgsvDung.KeHoach, c: AgsvDung.Canh, t: Double, inputId: Int, inputLonTren: Boolean): Pair<Double, Double>? {
    val g = AgsvDung.geomLuc(c, t, kh.chuyen)
    // While this edge's own sweep is partly revealed, keep the left part [0, clip).
    if (c.kieu == "quet" && g.clip >= 0 && g.clip < 1) return 0.0 to g.clip
    // Otherwise, take the first later-starting sweep edge on another track that is visible at t.
    val tren = kh.canh.firstOrNull { it.track != c.track && AgsvDung.coHinhLuc(it, t) && it.start > c.start && it.kieu == "quet" } ?: return null
    // Clip only when inputId is on the side of tren.track chosen by inputLonTren: greater when
    // true, smaller when false.
    if (!(if (inputLonTren) inputId > tren.track else inputId < tren.track)) return null
    val gt = AgsvDung.geomLuc(tren, t, kh.chuyen)
    // Keep the right part [clip, 1) that the upper sweep has not yet covered.
    if (gt.clip >= 0 && gt.clip < 1) return gt.clip to 1.0
    return null
  }

  /** vertex (-1..1) → tọa độ texture v (0..1). */
  private const val VS = """
attribute vec4 aFramePosition;
varying vec2 v;
void main() { gl_Position = aFramePosition; v = vec2(aFramePosition.x * 0.5 + 0.5, aFramePosition.y * 0.5 + 0.5); }
"""
  /**
   * This is the standard sRGB-to-linear transfer function, used to convert the glow's gradient
   * colours before blending.
   */
  private const val LIN = """float lin(float c) { return c <= 0.04045 ? c / 12.92 : pow((c + 0.055) / 1.055, 2.4); }
vec3 lin3(vec3 c) { return vec3(lin(c.r), lin(c.g), lin(c.b)); }
"""
  /** Chỉ giữ điểm ảnh có v.x trong [uKhoang.x, uKhoang.y), ngoài đó trong suốt. */
  private const val FS_MAT = """
precision highp float;
uniform sampler2D uTexSampler;
uniform vec2 uSize;
uniform vec2 uKhoang;   // [tu, den) theo tỉ lệ ngang
varying vec2 v;
void main() { vec4 o = texture2D(uTexSampler, v); gl_FragColor = (v.x >= uKhoang.x && v.x < uKhoang.y) ? o : vec4(0.0); }
"""

  /** Lớp phủ chuyển cảnh: dải chớp + chớp trắng, dải sáng quét, quầng cháy. */
  private const val FS_PHU = """
precision highp float;
uniform sampler2D uTexSampler;
uniform vec2 uSize;
uniform float uQuet;          // x bắt đầu dải quét (px), < -1e6 = không
uniform vec4 uChay;           // m, cx, cy, r (m = 0 ⇒ không)
uniform float uFlash;         // chớp trắng
uniform vec3 uB0, uB1, uB2, uB3, uB4, uB5, uB6;   // 7 dải chớp: y0, y1, shift (px, trái-trên) — GlProgram không nhận mảng uniform
uniform int uChop;
varying vec2 v;
$LIN
vec4 screen(vec4 a, vec4 b) { return a + b - a * b; }
vec4 dai(vec3 b, vec2 px, vec4 o) {
  if (px.y >= b.x && px.y < b.y) { float sx = px.x + b.z; if (sx >= 0.0 && sx < uSize.x) return texture2D(uTexSampler, vec2(sx / uSize.x, v.y)); }
  return o;
}
void main() {
  vec2 px = vec2(v.x * uSize.x, (1.0 - v.y) * uSize.y);
  vec4 o = texture2D(uTexSampler, v);
  if (uChop == 1) {
    // mọi dải lấy từ khung GỐC (texture vào), dải sau đè dải trước
    o = dai(uB0, px, o); o = dai(uB1, px, o); o = dai(uB2, px, o); o = dai(uB3, px, o); o = dai(uB4, px, o); o = dai(uB5, px, o); o = dai(uB6, px, o);
    if (uFlash > 1e-4) o = screen(vec4(uFlash), o);
  }
  if (uQuet > -1e6) {
    float x = px.x - uQuet;
    if (x >= 0.0 && x <= 74.0) { float al = 0.85 * x / 74.0; o = screen(vec4(al), o); }
  }
  if (uChay.x > 0.0) {
    float d = distance(px, uChay.yz) / uChay.w;
    if (d <= 1.0) {
      vec4 c0 = vec4(1.0, 210.0 / 255.0, 140.0 / 255.0, uChay.x), c1 = vec4(1.0, 120.0 / 255.0, 40.0 / 255.0, 0.75 * uChay.x), c2 = vec4(120.0 / 255.0, 20.0 / 255.0, 0.0, 0.0);
      vec4 c = d < 0.35 ? mix(c0, c1, d / 0.35) : mix(c1, c2, (d - 0.35) / 0.65);   // nội suy trên giá trị sRGB như CGGradient
      o = screen(vec4(lin3(c.rgb) * c.a, c.a), o);
    }
  }
  gl_FragColor = o;
}
"""

  private abstract class Sh(fs: String) : BaseGlShaderProgram(true, 1) {
    /**
     * The quad uses normalized coordinate bounds with 4 components per vertex and is drawn as a
     * triangle strip.
     */
    protected val pg = GlProgram(VS, fs).apply { setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(), 4) }
    protected var w = 1; protected var h = 1
    /**
     * The output size equals the input size; w and h stay 1 until configure runs.
     */
    override fun configure(inputWidth: Int, inputHeight: Int): Size { w = inputWidth; h = inputHeight; return Size(w, h) }
    abstract fun dat(t: Double)
    override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
      pg.use(); pg.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
      pg.setFloatsUniformIfPresent("uSize", floatArrayOf(w.toFloat(), h.toFloat()))
      // dat must run after use() and before bindAttributesAndUniforms so its values are uploaded
      // for this draw. For example, 1,500,000 µs becomes t = 1.5.
      dat(presentationTimeUs / 1e6); pg.bindAttributesAndUniforms()
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }
    @Throws(VideoFrameProcessingException::class)
    override fun release() { super.release(); pg.delete() }
  }

  class MatQuet(private val kh: AgsvDung.KeHoach, private val c: AgsvDung.Canh, private val inputLonTren: Boolean) : GlEffect {
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram = object : Sh(FS_MAT) {
      override fun dat(t: Double) {
        // The edge's own track is passed as inputId. When there is no clip, the full range [0, 1)
        // is kept.
        val k = matQuet(kh, c, t, c.track, inputLonTren) ?: (0.0 to 1.0)
        pg.setFloatsUniform("uKhoang", floatArrayOf(k.first.toFloat(), k.second.toFloat()))
      }
    }
  }

  class PhuChuyen(private val kh: AgsvDung.KeHoach) : GlEffect {
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram = object : Sh(FS_PHU) {
      override fun dat(t: Double) {
        // These defaults switch every overlay off: uQuet below -1e6, uChay m = 0, no flash, and
        // uChop = 0.
        var quet = -1e7; var chay = floatArrayOf(0f, 0f, 0f, 1f); var flash = 0.0; var chopOn = 0
        val band = FloatArray(21)                                                    // 7 dải × (y0, y1, shift)
        // If two active edges report the same id, the later one overwrites the earlier.
        for ((id, p) in dangPhu(kh, t)) when (id) {
          "quet" -> quet = AgsvChuyenFx.quet(p, w).first
          "chay" -> AgsvChuyenFx.chay(p, w, h)?.let { chay = floatArrayOf(it.m.toFloat(), it.cx.toFloat(), it.cy.toFloat(), it.r.toFloat()) }
          "chop" -> { val (ds, f) = chop(p, w, h); flash = f; chopOn = 1
                      ds.forEachIndexed { i, d -> band[i * 3] = d.y0.toFloat(); band[i * 3 + 1] = d.y1.toFloat(); band[i * 3 + 2] = d.shift.toFloat() } }
        }
        pg.setFloatUniform("uQuet", quet.toFloat()); pg.setFloatsUniform("uChay", chay); pg.setFloatUniform("uFlash", flash.toFloat())
        // Each vec3 uniform receives its own 3-float slice of band.
        for (i in 0 until 7) pg.setFloatsUniformIfPresent("uB$i", band.copyOfRange(i * 3, i * 3 + 3))
        pg.setIntUniform("uChop", chopOn)
      }
    }
  }
}
