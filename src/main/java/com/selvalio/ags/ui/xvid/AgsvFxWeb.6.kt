package com.selvalio.ags.ui.xvid

import com.selvalio.ags.ui.xvid.AgsvFxMay.Buoc
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Các helper hiệu ứng kiểu web (scan/grain/cam/shake/echo/rgb/pix/slice/fill/vig): mỗi helper trả về một [Op]
 * sinh các bước shader cho một khung.
 */
object AgsvFxWeb {
    /** Effect web: sinh các bước shader cho khung [m]. */
    fun interface Op { fun ra(m: M): List<Buoc> }

    /** Scanline: vạch màu [col] cách nhau [gap] (% của m.r, tối thiểu 2), độ mạnh [a]*k; [band] > 0 thêm dải sáng chạy dọc. */
    fun scan(a: Double, gap: Double, band: Double, col: String): Op {
        // The period is at least 2 px so each line is at least 1 px thick. With m.r = 1000 and gap
        // = 0.5, lines repeat every 5 px. The optional band sweeps from -0.2H to 1.2H so it enters
        // and leaves off-screen.
        return Op { m ->
            val c = raw(rgbStr(col))
            listOf(Buoc("""
uniform float uG, uAa, uBand, k, t; uniform vec3 uCol;
void main(){ vec4 s = texture2D(uTex, v); float H = uSize.y; float yt = H - D().y; float g = uG; float m = yt - g*floor(yt/g);
  vec3 c = s.rgb; if (m < g/2.0) { c = mix(c, uCol, uAa*k); }
  if (uBand > 0.0) { float y = fract(t*uBand)*H*1.4 - H*0.2; float b = H*0.12; float u = 1.0 - clamp(abs(yt - y)/b, 0.0, 1.0); c = mix(c, vec3(1.0), 0.16*k*u); }
  gl_FragColor = vec4(c, s.a); }
""", setUni = { g ->
                g.setFloatUniform("uG", max(2.0, m.r * gap / 100).toFloat()); g.setFloatUniform("uAa", a.toFloat()); g.setFloatUniform("uBand", band.toFloat())
                g.setFloatUniform("k", m.k.toFloat()); g.setFloatUniform("t", m.t.toFloat()); g.setFloatsUniform("uCol", c)
            }))
        }
    }
    /** Film grain/noise; mặc định chế độ 'overlay', đen trắng (mau = false). */
    fun grain(a: (Double, Double) -> Double, mode: String = "overlay", mau: Boolean = false, fps: Double = 24.0): Op = Op { m ->
        val v = a(m.t, m.k)
        // Grain cells scale with resolution (m.r = 1080 gives 3 px cells). The noise changes fps
        // times per second, and any mode other than "overlay" uses screen.
        if (v <= 0) emptyList() else listOf(Buoc("""
uniform float uAa, uSc, uF, uMode, uMau;
void main(){ vec4 s = texture2D(uTex, v); vec2 q = floor(D()/uSc) + vec2(uF*17.0, uF*9.0);
  float vv = fract(sin(dot(q, vec2(127.1,311.7)))*43758.5453);
  vec3 n = uMau > 0.5 ? vec3(vv, fract(sin(dot(q, vec2(269.5,183.3)))*43758.5453), fract(sin(dot(q, vec2(113.5,271.9)))*43758.5453)) : vec3(vv);
  vec3 b = s.rgb; vec3 o;
  if (uMode < 0.5) { o = mix(2.0*b*n, vec3(1.0)-2.0*(vec3(1.0)-b)*(vec3(1.0)-n), step(vec3(0.5), b)); }
  else { o = vec3(1.0) - (vec3(1.0)-b)*(vec3(1.0)-n); }
  gl_FragColor = vec4(mix(b, o, clamp(uAa,0.0,1.0)), s.a); }
""", setUni = { g ->
            g.setFloatUniform("uAa", v.toFloat()); g.setFloatUniform("uSc", max(1.0, m.r / 360).toFloat())
            g.setFloatUniform("uF", floor(m.t * fps).toFloat()); g.setFloatUniform("uMode", if (mode == "overlay") 0f else 1f); g.setFloatUniform("uMau", if (mau) 1f else 0f)
        }))
    }
    /** Tiện: grain(biên độ cố định). */
    fun grain(a: Double = 0.25, mode: String = "overlay", mau: Boolean = false, fps: Double = 24.0): Op =
        grain({ _, k -> a * k }, mode, mau, fps)

    /** Camera: zoom/dịch/xoay nguồn theo [Cam] từ [f](t,k); phần rơi ra ngoài khung thành đen. */
    fun cam(f: (Double, Double) -> Cam): Op = Op { m -> val v = f(m.t, m.k)
        // uQ packs (zoom, x, y, rotation), and y is negated for GL's upward axis. tam divides by
        // zoom, so zoom must be non-zero. Pixels mapped outside the frame are black, and alpha is
        // forced to 1.
        listOf(Buoc("""uniform sampler2D uSrc0; uniform vec4 uQ;
vec2 tam(vec2 d, vec4 q) { vec2 p = (d - vec2(q.y*uSize.x, -q.z*uSize.y))/q.x; float c = cos(q.w); float s = sin(q.w); return vec2(c*p.x - s*p.y, s*p.x + c*p.y); }
void main() { vec2 p = tam(D(), uQ); vec4 o = (p.x < 0.0 || p.y < 0.0 || p.x > uSize.x || p.y > uSize.y) ? vec4(0.0) : texture2D(uSrc0, p/uSize); gl_FragColor = vec4(o.rgb, 1.0); }""",
            setUni = { g -> g.setFloatsUniform("uQ", floatArrayOf(v.z.toFloat(), v.x.toFloat(), v.y.toFloat(), v.r.toFloat())) }))
    }
    /** Lắc camera: nhiễu theo t*[sp], biên độ [a]*k (xoay bằng nửa), zoom cố định [z]. */
    fun shake(a: Double, sp: Double = 14.0, z: Double = 1.08): (Double, Double) -> Cam = { t, kk ->
        Cam(z, nz(t * sp, 1.0) * a * kk, nz(t * sp, 2.0) * a * kk, nz(t * sp, 3.0) * a * kk * 0.5)
    }
    /** Echo: cảnh gốc rồi [n] lớp nguồn biến đổi theo [f](i/n,t,k), trộn theo chế độ [md]; alpha mặc định 1/(i+1).
        Lớp bị bỏ khi f trả null. */
    fun echo(n: Int, f: (Double, Double, Double) -> Echo?, md: String? = null): Op = Op { m ->
        val o = arrayListOf(Buoc("//SRC"))            // cảnh gốc
        // i/n runs from 1/n to 1. If n ≤ 0, only the source scene is emitted.
        for (i in 1..n) { val v = f(i.toDouble() / n, m.t, m.k) ?: continue
            // The default alpha fades deeper layers: layer 1 gets 0.5 and layer 2 gets 0.333.
            // Blend modes are 0 normal (premultiplied over), 1 screen, 2 multiply, 3 overlay, 4
            // soft light and 5 add.
            o.add(Buoc("""uniform sampler2D uSrc; uniform vec4 uQ; uniform float uMode, uA;

float sl1(float cb, float cs) { float d = cb <= 0.25 ? ((16.0*cb-12.0)*cb+4.0)*cb : sqrt(cb); return cs <= 0.5 ? cb-(1.0-2.0*cs)*cb*(1.0-cb) : cb+(2.0*cs-1.0)*(d-cb); }
float ov1(float cb, float cs) { return cb <= 0.5 ? 2.0*cs*cb : 1.0-2.0*(1.0-cs)*(1.0-cb); }
vec4 blend(vec4 base, vec4 top, float mode, float a) {
  vec4 r;
  if (mode < 0.5) r = top + base*(1.0-top.a);
  else if (mode > 4.5) r = vec4(base.rgb + top.rgb, min(1.0, base.a + top.a));
  else { vec3 cs = top.a > 0.0 ? top.rgb/top.a : vec3(0.0); vec3 cb = base.rgb; vec3 bm;
    if (mode < 1.5) bm = cs + cb - cs*cb; else if (mode < 2.5) bm = cs*cb; else if (mode < 3.5) bm = vec3(ov1(cb.r,cs.r), ov1(cb.g,cs.g), ov1(cb.b,cs.b)); else bm = vec3(sl1(cb.r,cs.r), sl1(cb.g,cs.g), sl1(cb.b,cs.b));
    r = vec4((1.0-top.a)*cb + top.a*bm, base.a + top.a*(1.0-base.a)); }
  return mix(base, r, clamp(a, 0.0, 1.0));
}
float lin1(float c) { return c <= 0.04045 ? c/12.92 : pow((c+0.055)/1.055, 2.4); }
vec4 linp(vec4 p) { vec3 c = p.a > 0.0 ? p.rgb/p.a : vec3(0.0); return vec4(vec3(lin1(c.r), lin1(c.g), lin1(c.b))*p.a, p.a); }

vec2 tam(vec2 d, vec4 q) { vec2 p = (d - vec2(q.y*uSize.x, -q.z*uSize.y))/q.x; float c = cos(q.w); float s = sin(q.w); return vec2(c*p.x - s*p.y, s*p.x + c*p.y); }
void main() { vec2 p = tam(D(), uQ); vec4 c = (p.x < 0.0 || p.y < 0.0 || p.x > uSize.x || p.y > uSize.y) ? vec4(0.0) : texture2D(uSrc, p/uSize); gl_FragColor = blend(texture2D(uTex, v), c, uMode, uA); }""",
                setUni = { g -> g.setFloatsUniform("uQ", floatArrayOf(v.z.toFloat(), v.x.toFloat(), v.y.toFloat(), v.r.toFloat())); g.setFloatUniform("uMode", mode(md)); g.setFloatUniform("uA", ((v.a ?: (1.0 / (i + 1)))).toFloat()) }))
        }
        o
    }
    /** Lệch kênh màu: đỏ lấy ở d−Δ, lục ở d, lam ở d+Δ; [f](t,k) = (dx, dy) theo tỉ lệ khung. Cả hai bằng 0 → bỏ qua. */
    fun rgb(f: (Double, Double) -> Pair<Double, Double>): Op = Op { m ->
        val (dx, dy) = f(m.t, m.k)
        // Only an exact zero offset skips the pass. The y offset is negated for GL.
        if (dx == 0.0 && dy == 0.0) emptyList() else listOf(Buoc("""uniform vec2 uL;
void main() { vec2 d = D(); vec4 a = O(d - uL); vec4 b = O(d); vec4 c = O(d + uL); gl_FragColor = vec4(a.r, b.g, c.b, 1.0 + a.a + b.a + c.a); }""",
            setUni = { g -> g.setFloatsUniform("uL", floatArrayOf((m.w * dx).toFloat(), (-dy * m.h).toFloat())) }))
    }
    /** Pixelate: cỡ ô [f](t,k) theo % của m.r (≤ 0 bỏ qua, tối thiểu 1), lấy mẫu song tuyến tại tâm ô. */
    fun pix(f: (Double, Double) -> Double): Op = Op { m ->
        val p = f(m.t, m.k)
        // The cell size in px is m.r*p/100, so m.r = 1000 and p = 2 give 20 px cells. Each cell's
        // centre is sampled by bilinear mixing of the four nearest texel centres.
        if (p <= 0) emptyList() else listOf(Buoc("""uniform float uCs;
void main() { vec2 d = D(); float cs = uCs; vec2 c = (floor((d - cs*0.5)/cs) + 0.5)*cs + cs*0.5; vec2 q = c - 0.5; vec2 f = fract(q); vec2 b0 = floor(q) + 0.5; gl_FragColor = mix(mix(O(b0), O(b0 + vec2(1.0, 0.0)), f.x), mix(O(b0 + vec2(0.0, 1.0)), O(b0 + vec2(1.0)), f.x), f.y); }""",
            setUni = { g -> g.setFloatUniform("uCs", max(1.0, m.r * p / 100).toFloat()) }))
    }
    /** Slice glitch: [n] dải ngang dịch ngang theo độ mạnh [f](t,k); có [cols] thì khoảng 35% dải được phủ màu. */
    fun slice(f: (Double, Double) -> Double, n: Int = 8, cols: List<String>? = null): Op = Op { m ->
        val a = f(m.t, m.k)
        if (a <= 0) emptyList() else {
            // The layout holds for 1/12 s, so t = 0.50 and t = 0.58 both give seed 6.
            val sd = floor(m.t * 12)       // seed đổi 12 lần mỗi giây
            // The scene goes first so the slices composite over it.
            val o = arrayListOf(Buoc("//SRC"))    // cảnh gốc
            for (i in 0 until n) {
                // The min keeps each band inside the frame (y + bh never exceeds m.h); the
                // horizontal shift grows with strength a and frame width m.w.
                val y = h(sd, i.toDouble()) * m.h; val bh = min(m.h - y, (0.02 + h(sd, i + 50.0) * 0.12) * m.h); val dx = (h(sd, i + 99.0) - 0.5) * 0.3 * a * m.w
                // Bands squeezed under 1 px by the bottom-edge cap are dropped.
                if (bh < 1.0) continue
                // This flips the band from top-origin to GL bottom-origin. For example, with m.h =
                // 1000, y = 100 and bh = 50, y0 = 850 and the band covers 850 to 900.
                val y0 = m.h - y - bh      // đổi trục y sang gốc dưới (GL)
                // cols must be non-empty once a band is tinted, because i % cols.size would divide
                // by zero.
                val coMau = cols != null && h(sd, i + 7.0) < 0.35
                // The untinted colour is transparent, and uCa stays 0 so the shader skips the tint
                // blend.
                val c = if (coMau) rgba(cols!![i % cols.size]) else doubleArrayOf(0.0, 0.0, 0.0, 0.0)
                // uBd packs (bottom, top, dx). Band pixels take the source shifted by dx and
                // composite it premultiplied over the frame, then screen-blend (mode 1) the tint
                // at 0.55*a.
                o.add(Buoc("""uniform sampler2D uSrc; uniform vec4 uBd; uniform vec4 uCol; uniform float uCa;

float sl1(float cb, float cs) { float d = cb <= 0.25 ? ((16.0*cb-12.0)*cb+4.0)*cb : sqrt(cb); return cs <= 0.5 ? cb-(1.0-2.0*cs)*cb*(1.0-cb) : cb+(2.0*cs-1.0)*(d-cb); }
float ov1(float cb, float cs) { return cb <= 0.5 ? 2.0*cs*cb : 1.0-2.0*(1.0-cs)*(1.0-cb); }
vec4 blend(vec4 base, vec4 top, float mode, float a) {
  vec4 r;
  if (mode < 0.5) r = top + base*(1.0-top.a);
  else if (mode > 4.5) r = vec4(base.rgb + top.rgb, min(1.0, base.a + top.a));
  else { vec3 cs = top.a > 0.0 ? top.rgb/top.a : vec3(0.0); vec3 cb = base.rgb; vec3 bm;
    if (mode < 1.5) bm = cs + cb - cs*cb; else if (mode < 2.5) bm = cs*cb; else if (mode < 3.5) bm = vec3(ov1(cb.r,cs.r), ov1(cb.g,cs.g), ov1(cb.b,cs.b)); else bm = vec3(sl1(cb.r,cs.r), sl1(cb.g,cs.g), sl1(cb.b,cs.b));
    r = vec4((1.0-top.a)*cb + top.a*bm, base.a + top.a*(1.0-base.a)); }
  return mix(base, r, clamp(a, 0.0, 1.0));
}
float lin1(float c) { return c <= 0.04045 ? c/12.92 : pow((c+0.055)/1.055, 2.4); }
vec4 linp(vec4 p) { vec3 c = p.a > 0.0 ? p.rgb/p.a : vec3(0.0); return vec4(vec3(lin1(c.r), lin1(c.g), lin1(c.b))*p.a, p.a); }

void main() { vec2 d = D(); vec4 o = texture2D(uTex, v);
 if (d.y >= uBd.x && d.y < uBd.y) { float sx = d.x - uBd.z; if (sx >= 0.0 && sx <= uSize.x) { vec4 b = texture2D(uSrc, vec2(sx, d.y)/uSize); o = b + o*(1.0 - b.a); } if (uCa > 0.0) o = blend(o, uCol, 1.0, uCa); }
 gl_FragColor = o; }""",
                    setUni = { g -> g.setFloatsUniform("uBd", floatArrayOf(y0.toFloat(), (y0 + bh).toFloat(), dx.toFloat(), 0f)); val l = lin(c); g.setFloatsUniform("uCol", floatArrayOf(l[0], l[1], l[2], 1f)); g.setFloatUniform("uCa", if (coMau) (0.55 * a).toFloat() else 0f) }))
            }
            o
        }
    }
    /** Tô màu toàn khung theo chế độ [md]; độ mạnh [f](t,k,m) hoặc k nếu không có f, tối đa 1. */
    fun fill(col: (Double, M) -> String, f: ((Double, Double, M) -> Double)? = null, md: String? = null): Op {
        // Without f, the strength follows m.k.
        return Op { m -> val a = if (f != null) f(m.t, m.k, m) else m.k
            // The strength is capped at 1, and non-positive strength emits nothing.
            if (a <= 0) emptyList() else listOf(bCol(rgba(col(m.t, m)), md, min(1.0, a)))
        }
    }
    /** Tiện: màu cố định. */
    fun fill(col: String, f: ((Double, Double, M) -> Double)? = null, md: String? = null): Op =
        fill({ _, _ -> col }, f, md)
    /** Vignette: phủ radial màu [col] từ tâm khung, bán kính trong R*[r0] đến R = nửa đường chéo, độ mạnh [a](t,k). */
    fun vig(a: (Double, Double) -> Double, col: String = "0,0,0", r0: Double = 0.45): Op = Op { m ->
        val v = a(m.t, m.k); val c = rgbStr(col); val R = hypot(m.w.toDouble(), m.h.toDouble()) / 2
        // R is half the diagonal. For 1920×1080, R ≈ 1101 and the inner radius is ≈ 496 with r0 =
        // 0.45.
        listOf(bRad(m.w / 2.0, m.h / 2.0, R * r0, R, c, 0.0, c, cl(v), null, 1.0))
    }
}
