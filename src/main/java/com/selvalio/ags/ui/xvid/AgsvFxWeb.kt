/*
 * Builds the per-frame GPU render steps for a catalogue of named video effects. buoc looks an id
 * up in the lazily built tab map and wraps frame width, height, shorter side, time and strength in
 * an M. It then emits a leading //SRC0 step and appends, in table order, the steps each Op returns
 * for that M. Ops either return fragment-shader steps with uniform setters (colour matrices,
 * warps, grain, camera transforms, blends) or paint a Canvas bitmap through ve and blend it over
 * the frame with bOv. Random-looking choices come from the sine hash h, keyed on time slots and
 * indices, so they repeat for the same t and k.
 */
package com.selvalio.ags.ui.xvid

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.media3.common.util.GlProgram
import com.selvalio.ags.ui.xvid.AgsvFxMay.Buoc
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

// Web-style video effects, each a named chain of ops that makes the shader steps of one frame: shader sources,
// the blend-mode lookup table, the hue rotation matrices and the CSS function pattern; colour parsing, hue and
// noise helpers, shader builders and colour matrix builders; the helpers (scan/grain/cam/shake/echo/rgb/pix/slice/
// fill/vig); the CSS-like colour matrix parsing, the mirror, grid, flute, overlay and particle effects, and the
// canvas shape drawing; the effect builders (sparkles, disco, scratch), the text and frame overlays, and a
// two-digit time helper.
object AgsvFxWeb {

    // Shared GLSL helpers: blend modes and sRGB-to-linear conversion of premultiplied colours.
    private const val BL = """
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
"""

    /**
     * Sobel edge shader. Y returns luma on a 0..255 scale with weights 77/150/29 over 256, read at
     * the 3x3 neighbourhood; gx and gy are the Sobel sums, and e = min(255, |grad|·uG·0.25·k).
     * kind 0 draws dark lines on white as 255 − e. Kind 1 gives a faint green-tinted glow. Kind 2
     * colours e with a six-sector hue ramp that drifts with position and t. Kind 3 posterises luma
     * into three levels and blacks out pixels whose e exceeds 90. A flat area gives gx = gy = 0,
     * so kind 0 outputs white there.
     */
    private const val FS_EDGE = """
uniform float uKind, uG, k, t;
float Y(vec2 p){ return dot(S(p).rgb, vec3(77.0,150.0,29.0)/256.0)*255.0; }
void main(){ vec2 d = D(); float W = uSize.x; float H = uSize.y; float kind = uKind; float g = uG;
  float a0=Y(d+vec2(-1.0,1.0)), a1=Y(d+vec2(0.0,1.0)), a2=Y(d+vec2(1.0,1.0));
  float b0=Y(d+vec2(-1.0,0.0)), b1=Y(d), b2=Y(d+vec2(1.0,0.0));
  float c0=Y(d+vec2(-1.0,-1.0)), c1=Y(d+vec2(0.0,-1.0)), c2=Y(d+vec2(1.0,-1.0));
  float gx = a2+2.0*b2+c2-a0-2.0*b0-c0; float gy = c0+2.0*c1+c2-a0-2.0*a1-a2;
  float e = min(255.0, length(vec2(gx,gy))*g*0.25*k); float lum = b1;
  vec3 o = vec3(0.0);
  if (kind < 0.5) { o = vec3((255.0-e)/255.0); }
  else if (kind < 1.5) { float vv = (40.0+e*0.85)/255.0; o = vec3(vv, vv+10.0/255.0, vv); }
  else if (kind < 2.5) { float q = e/255.0; float hu = fract(d.x/W*0.6 + (1.0-d.y/H)*0.3 + t*0.2)*6.0; float f = fract(hu); float ii = floor(hu);
    vec3 r3 = ii<0.5 ? vec3(1.0,f,0.0) : ii<1.5 ? vec3(1.0-f,1.0,0.0) : ii<2.5 ? vec3(0.0,1.0,f) : ii<3.5 ? vec3(0.0,1.0-f,1.0) : ii<4.5 ? vec3(f,0.0,1.0) : vec3(1.0,0.0,1.0-f); o = r3*q; }
  else { float vv = lum > 150.0 ? 255.0 : (lum > 80.0 ? 150.0 : 30.0); float k2 = e > 90.0 ? 0.0 : 1.0; o = vec3(vv*k2, vv*k2, vv*k2*0.95)/255.0; }
  gl_FragColor = vec4(o, 1.0); }
"""

    /**
     * Halftone shader. Rows are indexed by yt = H − d.y, and odd rows are shifted half a cell.
     * Each pixel tests the 3x3 neighbouring cell centres, because a dot of radius up to 0.72·cs
     * can spill past its own cell; the first centre whose dot covers the pixel wins. Dot radius is
     * cs·0.72·sqrt(1 − luma), so white gives no dot and black gives a 0.72-cell dot, and radii
     * under 0.4 px are dropped. uMau > 0.5 paints the value read at the centre, otherwise uMuc;
     * uncovered pixels get uGiay.
     */
    private const val FS_HALF = """
uniform float uCs, uMau; uniform vec3 uGiay, uMuc;
void main(){ vec2 d = D(); float H = uSize.y; float cs = uCs; float yt = H - d.y; float j0 = floor(yt/cs);
  vec3 outc = uGiay; float done = 0.0;
  for (int dj = -1; dj <= 1; dj++) { for (int di = -1; di <= 1; di++) {
    float j = j0 + float(dj); float xo = mod(j, 2.0)*cs/2.0; float i = floor((d.x - xo)/cs) + float(di);
    vec2 c = vec2((i+0.5)*cs + xo, H - (j+0.5)*cs);
    vec3 sm = S(c).rgb;
    float lum = dot(sm, vec3(77.0,150.0,29.0)/256.0);
    float r = cs*0.72*sqrt(max(0.0, 1.0-lum));
    if (r >= 0.4 && done < 0.5 && length(d - c) < r) { outc = uMau > 0.5 ? sm : uMuc; done = 1.0; }
  } }
  gl_FragColor = vec4(outc, 1.0); }
"""

    /**
     * Fluted-glass shader. The width splits into uN strips, and each strip reads S at sx = (d.x −
     * x0 + mn)·uZ; pixels whose sx leaves the window [mn, mn + sw·uZ] turn opaque black. A white
     * highlight fades over the first 35% of the strip with alpha up to 0.22·k. A darkening ramp
     * then grows toward the right edge with alpha up to 0.18·k. The tint is linearised with lin1
     * and composited over the read value at alpha 1.
     */
    private const val FS_FLUTE = """uniform float uN, uZ, k;
float lin1(float c) { return c <= 0.04045 ? c/12.92 : pow((c+0.055)/1.055, 2.4); }
void main() { vec2 d = D(); float sw = uSize.x/uN; float i = floor(d.x/sw); float x0 = i*sw; float mn = max(0.0, x0 - sw*(uZ-1.0)/2.0); float sx = (d.x - x0 + mn)*uZ; vec4 o = (sx >= mn && sx <= mn + sw*uZ) ? S(vec2(sx, d.y)) : vec4(0.0, 0.0, 0.0, 1.0);
 float u = (d.x - x0)/sw; vec4 c = u < 0.35 ? vec4(1.0, 1.0, 1.0, 0.22*k*(1.0 - u/0.35)) : vec4(vec3(1.0 - (u-0.35)/0.65), 0.18*k*(u-0.35)/0.65);
 vec3 cl = vec3(lin1(c.r), lin1(c.g), lin1(c.b)); gl_FragColor = vec4(cl*c.a + o.rgb*(1.0 - c.a), 1.0); }"""

    /**
     * Grain shader. Noise is constant over uSc-sized blocks and reseeded by the frame number uF,
     * using the same sine hash as h. With uMau > 0.5 each channel gets its own noise, otherwise
     * the noise is grey. uMode 0 applies overlay per channel (multiply below 0.5, screen above,
     * chosen by step); any other value applies screen. The result is mixed back toward the source
     * by uAa clamped to [0,1], and source alpha is kept.
     */
    private const val FS_GRAIN = """
uniform float uAa, uSc, uF, uMode, uMau;
void main(){ vec4 s = texture2D(uTex, v); vec2 q = floor(D()/uSc) + vec2(uF*17.0, uF*9.0);
  float vv = fract(sin(dot(q, vec2(127.1,311.7)))*43758.5453);
  vec3 n = uMau > 0.5 ? vec3(vv, fract(sin(dot(q, vec2(269.5,183.3)))*43758.5453), fract(sin(dot(q, vec2(113.5,271.9)))*43758.5453)) : vec3(vv);
  vec3 b = s.rgb; vec3 o;
  if (uMode < 0.5) { o = mix(2.0*b*n, vec3(1.0)-2.0*(vec3(1.0)-b)*(vec3(1.0)-n), step(vec3(0.5), b)); }
  else { o = vec3(1.0) - (vec3(1.0)-b)*(vec3(1.0)-n); }
  gl_FragColor = vec4(mix(b, o, clamp(uAa,0.0,1.0)), s.a); }
"""

    /**
     * Drop shader. Inside radius uG.z around centre uG.xy, with a 0.8 px soft edge, it shows uSrc
     * read at q = c + (d − c)·4 and mirrored vertically about the centre. A region four times
     * wider than the drop therefore appears shrunk and flipped inside it. Reads are clamped half a
     * pixel inside the texture, and points beyond 4·r on either axis stay transparent black.
     */
    private const val FS_DROP = """uniform sampler2D uSrc; uniform vec3 uG;
void main() { vec2 d = D(); vec4 o = texture2D(uTex, v); float r = uG.z; vec2 c = uG.xy; float dd = distance(d, c);
 float a = clamp((r - dd)/0.8, 0.0, 1.0); if (a > 0.0) { vec2 q = c + (d - c)*4.0; vec4 l = vec4(0.0); if (abs(q.x - c.x) <= 4.0*r && abs(q.y - c.y) <= 4.0*r) { vec2 sp = vec2(q.x, 2.0*c.y - q.y); l = texture2D(uSrc, clamp(sp, vec2(0.5), uSize - vec2(0.5))/uSize); } o = l*a + o*(1.0 - a); }
 gl_FragColor = o; }"""

    /**
     * Flat colour over the frame: the premultiplied uCol is blended onto uTex with the BL blend,
     * using mode uMode and strength uA; bCol emits the same main body.
     */
    private const val FS_COL = """uniform vec4 uCol; uniform float uMode, uA;
$BL
void main() { gl_FragColor = blend(texture2D(uTex, v), uCol, uMode, uA); }"""

    /**
     * Pixelate shader. c snaps d to the centre of a uCs grid whose cells start at half a cell; O
     * is evaluated at the four pixel centres around c and mixed bilinearly. With uCs = 4 and d.x =
     * 5.5: floor((5.5 − 2)/4) = 0, so c.x = 0.5·4 + 2 = 4, the centre of the cell spanning [2, 6).
     */
    private const val FS_PIX = """uniform float uCs;
void main() { vec2 d = D(); float cs = uCs; vec2 c = (floor((d - cs*0.5)/cs) + 0.5)*cs + cs*0.5; vec2 q = c - 0.5; vec2 f = fract(q); vec2 b0 = floor(q) + 0.5; gl_FragColor = mix(mix(O(b0), O(b0 + vec2(1.0, 0.0)), f.x), mix(O(b0 + vec2(0.0, 1.0)), O(b0 + vec2(1.0)), f.x), f.y); }"""

    /**
     * Mirror shader. With uXY.y set, pixels whose q.y is below uSize.y/2 use the position
     * reflected from the other half. With uXY.x set, pixels right of the centre use the left half.
     * Setting both flags repeats one quadrant four ways.
     */
    private const val FS_MIRROR = """uniform vec2 uXY;
void main() { vec2 q = D(); if (uXY.y > 0.5 && q.y < uSize.y*0.5) q.y = uSize.y - q.y; if (uXY.x > 0.5 && q.x > uSize.x*0.5) q.x = uSize.x - q.x; gl_FragColor = S(q); }"""

    /**
     * Camera shader. tam undoes the shift (q.y and q.z as fractions of the size, with y negated),
     * divides by the zoom q.x and rotates by q.w. Points that land outside the frame give black,
     * and alpha is forced to 1. cam fills uQ as (z, x, y, r) from a Cam.
     */
    private const val FS_CAM = """uniform sampler2D uSrc0; uniform vec4 uQ;
vec2 tam(vec2 d, vec4 q) { vec2 p = (d - vec2(q.y*uSize.x, -q.z*uSize.y))/q.x; float c = cos(q.w); float s = sin(q.w); return vec2(c*p.x - s*p.y, s*p.x + c*p.y); }
void main() { vec2 p = tam(D(), uQ); vec4 o = (p.x < 0.0 || p.y < 0.0 || p.x > uSize.x || p.y > uSize.y) ? vec4(0.0) : texture2D(uSrc0, p/uSize); gl_FragColor = vec4(o.rgb, 1.0); }"""

    /**
     * Slice band shader. Rows with d.y in [uBd.x, uBd.y) take uSrc shifted right by uBd.z pixels
     * and composite it over the current pixel. When uCa > 0, a screen blend (mode 1) of uCol at
     * strength uCa then tints the band. Rows outside the band pass uTex through unchanged.
     */
    private const val FS_BAND = """uniform sampler2D uSrc; uniform vec4 uBd; uniform vec4 uCol; uniform float uCa;
$BL
void main() { vec2 d = D(); vec4 o = texture2D(uTex, v);
 if (d.y >= uBd.x && d.y < uBd.y) { float sx = d.x - uBd.z; if (sx >= 0.0 && sx <= uSize.x) { vec4 b = texture2D(uSrc, vec2(sx, d.y)/uSize); o = b + o*(1.0 - b.a); } if (uCa > 0.0) o = blend(o, uCol, 1.0, uCa); }
 gl_FragColor = o; }"""

    /**
     * Echo layer shader: reads uSrc through the same tam transform as the camera shader, with
     * transparent black outside the frame, and blends it over uTex with mode uMode and strength
     * uA.
     */
    private const val FS_ECHO = """uniform sampler2D uSrc; uniform vec4 uQ; uniform float uMode, uA;
$BL
vec2 tam(vec2 d, vec4 q) { vec2 p = (d - vec2(q.y*uSize.x, -q.z*uSize.y))/q.x; float c = cos(q.w); float s = sin(q.w); return vec2(c*p.x - s*p.y, s*p.x + c*p.y); }
void main() { vec2 p = tam(D(), uQ); vec4 c = (p.x < 0.0 || p.y < 0.0 || p.x > uSize.x || p.y > uSize.y) ? vec4(0.0) : texture2D(uSrc, p/uSize); gl_FragColor = blend(texture2D(uTex, v), c, uMode, uA); }"""

    /**
     * Colour-matrix shader: rgb' = uM·rgb + uB with alpha kept. Mat.buoc emits this source and
     * uploads uM column-major.
     */
    private const val FS_MAT = """uniform mat3 uM; uniform vec3 uB;
void main() { vec4 s = texture2D(uTex, v); gl_FragColor = vec4(uM*s.rgb + uB, s.a); }"""

    /**
     * Bitmap overlay shader: uOv is read with v.y flipped, converted by linp from sRGB to linear
     * premultiplied colour, then blended over uTex; bOv emits this source.
     */
    private const val FS_OV = """uniform sampler2D uOv; uniform float uMode, uA;
$BL
void main() { vec4 b = texture2D(uTex, v); vec4 o = linp(texture2D(uOv, vec2(v.x, 1.0 - v.y))); gl_FragColor = blend(b, o, uMode, uA); }"""

    /**
     * Grid cell shader. l is the pixel offset inside the destination rect uDst, mirrored
     * horizontally when uLat > 0.5. p = (l + crop origin)/scale maps it into the source, and only
     * points inside the centred crop window are drawn. The read colour goes through uM and uB, is
     * scaled by uAa, and is composited over the frame.
     */
    private const val FS_CELL = """uniform sampler2D uSrc; uniform vec4 uDst; uniform vec4 uCrop; uniform float uLat, uAa; uniform mat3 uM; uniform vec3 uB;
void main() { vec2 d = D(); vec4 o = texture2D(uTex, v);
 { vec2 l = d - uDst.xy; if (uLat > 0.5) l.x = uDst.z - l.x; vec2 p = (l + uCrop.xy)/uCrop.z; if (p.x >= uCrop.x && p.y >= uCrop.y && p.x <= uSize.x - uCrop.x && p.y <= uSize.y - uCrop.y) { vec4 c = texture2D(uSrc, p/uSize); c = vec4(uM*c.rgb + uB, c.a)*uAa; o = c + o*(1.0 - c.a); } }
 gl_FragColor = o; }"""

    /**
     * Glow layer shader: the current texture, with rgb multiplied by uNhan, is blended as the top
     * layer over uSrc. The mo-mong entry builds this source inline.
     */
    private const val FS_LEN_SRC = """uniform sampler2D uSrc; uniform float uMode, uA; uniform float uNhan;
$BL
void main() { vec4 t = texture2D(uTex, v); t = vec4(t.rgb*uNhan, t.a); gl_FragColor = blend(texture2D(uSrc, v), t, uMode, uA); }"""



    const val TAU = 2 * Math.PI

    // ═══════════════════════════════════════════════════════════════
    // POLA SHADER (GLSL) — composite ảnh + khung giấy poladroid
    // ═══════════════════════════════════════════════════════════════
    private const val FS_POLA = """uniform vec4 uIn; uniform vec4 uCrop; uniform vec3 uGiay;
void main() { vec2 d = D(); vec2 p = (d - uIn.xy + uCrop.xy)/uCrop.z; vec4 c = (p.x >= uCrop.x && p.y >= uCrop.y && p.x <= uSize.x - uCrop.x && p.y <= uSize.y - uCrop.y) ? texture2D(uTex, p/uSize) : vec4(0.0); gl_FragColor = c + vec4(uGiay, 1.0)*(1.0 - c.a); }"""

    // Radial gradient between uC0 and uC1, blended over the texture with mode uMode and strength uA
    private const val FS_RAD = """uniform vec2 uC; uniform float uR0, uR1, uMode, uA; uniform vec4 uC0, uC1;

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

void main() { float tt = clamp((distance(D(), uC) - uR0)/max(0.0001, uR1 - uR0), 0.0, 1.0); vec4 c = mix(vec4(uC0.rgb*uC0.a, uC0.a), vec4(uC1.rgb*uC1.a, uC1.a), tt); gl_FragColor = blend(texture2D(uTex, v), c, uMode, uA); }"""

    // RGB channel split, offset by uL
    private const val FS_RGB = """uniform vec2 uL;
void main() { vec2 d = D(); vec4 a = O(d - uL); vec4 b = O(d); vec4 c = O(d + uL); gl_FragColor = vec4(a.r, b.g, c.b, 1.0 + a.a + b.a + c.a); }"""

    // Scanlines with an optional moving light band
    private const val FS_SCAN = """
uniform float uG, uAa, uBand, k, t; uniform vec3 uCol;
void main(){ vec4 s = texture2D(uTex, v); float H = uSize.y; float yt = H - D().y; float g = uG; float m = yt - g*floor(yt/g);
  vec3 c = s.rgb; if (m < g/2.0) { c = mix(c, uCol, uAa*k); }
  if (uBand > 0.0) { float y = fract(t*uBand)*H*1.4 - H*0.2; float b = H*0.12; float u = 1.0 - clamp(abs(yt - y)/b, 0.0, 1.0); c = mix(c, vec3(1.0), 0.16*k*u); }
  gl_FragColor = vec4(c, s.a); }
"""

    // Tone mapping by luma: duotone, heat palette, posterize or threshold
    private const val FS_TONE = """
uniform float uMode; uniform vec3 uA3, uB3;
void main(){ vec4 s = texture2D(uTex, v); float y = dot(s.rgb, vec3(77.0,150.0,29.0)/256.0); vec3 c = vec3(0.0); float mode = uMode;
  if (mode < 0.5) { c = mix(uA3, uB3, y); }
  else if (mode < 1.5) {
    vec3 P0=vec3(0.0,0.0,30.0)/255.0, P1=vec3(40.0,0.0,140.0)/255.0, P2=vec3(150.0,0.0,160.0)/255.0, P3=vec3(235.0,40.0,40.0)/255.0, P4=vec3(255.0,170.0,0.0)/255.0, P5=vec3(255.0,255.0,210.0)/255.0;
    float p = y*5.0; float i = min(4.0, floor(p)); float f = p - i;
    if (i < 0.5) { c = mix(P0,P1,f); } else if (i < 1.5) { c = mix(P1,P2,f); } else if (i < 2.5) { c = mix(P2,P3,f); } else if (i < 3.5) { c = mix(P3,P4,f); } else { c = mix(P4,P5,f); }
  }
  else if (mode < 2.5) { c = floor(s.rgb*3.0+0.5)/3.0; }
  else { c = y > 120.0/255.0 ? vec3(250.0,250.0,245.0)/255.0 : vec3(15.0,15.0,20.0)/255.0; }
  gl_FragColor = vec4(c, s.a); }
"""

    // ═══════════════════════════════════════════════════════════════
    // WARP shader — 10 biến dạng
    // ═══════════════════════════════════════════════════════════════
    private const val FS_WARP = """
uniform float uMode, uA, t, k;
float hh(float a, float b){ return fract(sin(a*127.1+b*311.7)*43758.5453); }
float nzz(float t2, float s){ float i=floor(t2); float f=t2-i; float u=f*f*(3.0-2.0*f); return mix(hh(i,s),hh(i+1.0,s),u)*2.0-1.0; }
void main(){
  float W = uSize.x; float H = uSize.y; float mode = uMode; float a = uA;
  float R = min(W,H)/2.0; vec2 d = D();
  float u = (d.x - W/2.0)/R; float vv = (H/2.0 - d.y)/R; float ok = 1.0;
  float r = length(vec2(u,vv));
  if (mode < 0.5) { if (r > 0.96) { ok = 0.0; } else { float kk = pow(r/0.96, a)*0.96/max(r,0.000001)*1.04; u*=kk; vv*=kk; } }
  else if (mode < 1.5) { float r2 = u*u*0.6+vv*vv; float kk = 1.0-a+a*r2*0.7; u*=kk; vv*=kk; }
  else if (mode < 2.5) { if (r < 1.0) { float s = pow(max(r,0.000001), 0.5*k*(0.6+0.4*sin(t*3.0))); u*=s; vv*=s; } }
  else if (mode < 3.5) { if (r > 0.000001 && r < 1.0) { float tr = 1.0-abs(fract(t/2.0)*2.0-1.0); float s = pow(r, -0.4*k*tr); u*=s; vv*=s; } }
  else if (mode < 4.5) { float rr = max(r,0.000001); float dd = sin(rr*18.0-t*6.0)*0.025*k/(1.0+rr*2.0); u += u/rr*dd; vv += vv/rr*dd; }
  else if (mode < 5.5) { u += sin(vv*6.0+t*3.0)*0.05*k; }
  else if (mode < 6.5) { float an = atan(vv,u) + max(0.0,1.2-r)*2.2*k*sin(t*1.5); u = cos(an)*r; vv = sin(an)*r; }
  else if (mode < 7.5) { float u0 = u; u += nzz(vv*6.0+t*4.0,2.0)*0.02*k; vv += nzz(u0*5.0-t*3.0,5.0)*0.02*k; }
  else if (mode < 8.5) { float u0 = u; u *= 1.0+sin(t*6.0+vv*2.0)*0.06*k; vv *= 1.0+cos(t*6.0+u0*2.0)*0.06*k; }
  else { u += sin(vv*30.0+t*8.0)*0.015*k; }
  vec2 q = ok < 0.5 ? vec2(-100000.0) : vec2(u*R + W/2.0, H/2.0 - vv*R);
  gl_FragColor = S(q);
}
"""

    // GLSL helper: scale by q.x, offset by (q.y, q.z) in canvas units, rotate by q.w
    private const val TAM = "vec2 tam(vec2 d, vec4 q) { vec2 p = (d - vec2(q.y*uSize.x, -q.z*uSize.y))/q.x; float c = cos(q.w); float s = sin(q.w); return vec2(c*p.x - s*p.y, s*p.x + c*p.y); }"

    // CSS blend mode name → shader uMode value
    private val MODE: Map<String, Float> = mapOf(
        "screen" to 1.0f, "multiply" to 2.0f, "overlay" to 3.0f,
        "soft-light" to 4.0f, "lighter" to 5.0f,
    )

    // Hue rotation matrices (3x3, row-major) for 90° and 180°
    private val H90 = doubleArrayOf(0.0, 0.0, 1.0, 0.3529, 0.8558, -0.2125, -0.575, 1.4308, 0.1442)
    /**
     * Entries use the same flat index as Mat.m, row·3 + column, so H180[4] = 0.4308 is the
     * green-to-green weight; matHue reads both tables and the identity at each index.
     */
    private val H180 = doubleArrayOf(-0.575, 1.4308, 0.1442, 0.425, 0.4308, 0.1442, 0.425, 1.4308, -0.8558)

    // Matches a CSS function such as "blur(4px)": group 1 is the name, group 2 the arguments
    private val reCss = Regex("([a-z-]+)\\(([^)]*)\\)")



    /**
     * One effect stage. Given the frame parameters it returns zero or more steps, which buoc
     * appends in order. An empty list skips the stage for that frame, as grain, rgb, pix, slice,
     * fill and leak do when their strength is zero or below.
     */
    fun interface Op { fun ra(m: M): List<AgsvFxMay.Buoc> }

    // Table of named effects: each name maps to the chain of ops that renders it.
    val tab: Map<String, List<Op>> by lazy {
        // Built once on first access. Each list runs in order, so later ops work on the output of
        // earlier ones. In tv-co, for example, the colour step runs before the warp, and
        // frame("tv") is added last so the bezel itself is not warped.
        HashMap<String, List<Op>>().apply {
            // ===== Thời tiết / môi trường =====
            put("tuyet-roi", listOf(fill("#cfe4ff", { _, _, _ -> 0.08 }, "screen"),
                P_(90.0, "flake", listOf(0.6, 3.2), 0.1, sw = 0.02, flicker = 0.2)))
            put("tuyet-day", listOf(
                P_(60.0, "soft", listOf(0.8, 4.0), 0.07, sw = 0.03, swAmp = 0.9),
                P_(40.0, "dot", listOf(0.3, 0.7), 0.12, sw = 0.01, halo = 9.0)))
            // vig(0.35, "200,220,255") tints the corners pale blue instead of darkening them: the
            // ramp starts transparent at 0.45 of the half-diagonal and reaches that colour at
            // strength 0.35·k exactly at the corners.
            put("bao-tuyet", listOf(fill("#dfe9ff", { _, _, _ -> 0.15 }, "screen"),
                P_(160.0, "soft", listOf(0.6, 3.0), 0.5, dx = -0.35, swAmp = 0.9), vig(0.35, "200,220,255")))
            put("tuyet-sang", listOf(
                P_(18.0, "soft", listOf(8.0, 18.0), 0.05, sw = 0.03, mode = "screen",
                    colors = listOf("rgba(255,60,80,.7)", "rgba(80,255,140,.6)", "rgba(255,240,200,.6)")),
                P_(50.0, "flake", listOf(0.6, 2.5), 0.1, sw = 0.02, halo = 4.0)))
            // The channel split uses on(t, 6, 0.3): time is cut into sixth-of-a-second slots, and
            // a slot shows the 0.008-width offset only when its hash is below 0.3.
            put("tuyet-nhieu", listOf(
                P_(260.0, "dot", listOf(0.2, 0.6), 1.4, dx = 0.1, flicker = 0.6),
                rgb { t, _ -> (if (on(t, 6.0, 0.3)) 0.008 else 0.0) to 0.0 }))
            // brightness, saturate and contrast fold into one matrix step, because css only
            // flushes its matrix on blur or at the end. A soft-light tint of #2b4a6e at fixed
            // strength 0.2 follows.
            put("mua", listOf(cssOp("brightness(.82) saturate(.8) contrast(1.1)"),
                fill("#2b4a6e", { _, _, _ -> 0.2 }, "soft-light"),
                P_(140.0, "drop", listOf(0.15, 0.45), 1.6, dx = -0.12, colors = listOf("rgba(210,225,255,.55)"))))
            put("mua-nhe", listOf(cssOp("saturate(.85)"),
                P_(70.0, "drop", listOf(0.1, 0.3), 1.1, dx = -0.05, colors = listOf("rgba(230,240,255,.4)")),
                vig(0.4)))
            // The drop count is (28·k).toInt(): with k = 0.5 that is 14 drop steps, plus the blur
            // steps and one highlight overlay.
            put("giot-nuoc", listOf(drops(28.0)))
            put("set-don", listOf(bolt(2.0)))
            put("set-neon", listOf(bolt(0.7, neon = true, cycle = 2)))
            put("mua-set", listOf(cssOp("brightness(.8) saturate(.75)"),
                P_(120.0, "drop", listOf(0.15, 0.4), 1.6, dx = -0.1, colors = listOf("rgba(210,225,255,.5)")),
                bolt(2.6, dim = 0.6)))
            // Three screen-mode radial glows whose centres drift by smooth noise at speed 0.12,
            // each at strength 0.45·k, followed by a contrast-lowering, brightening matrix.
            put("suong", listOf(
                leak(listOf("235,240,250", "220,230,245", "245,245,255"), 0.45, 0.12),
                cssOp("contrast(.9) brightness(1.05)")))
            put("canh-hoa", listOf(P_(45.0, "petal", listOf(1.0, 2.6), 0.08, dx = 0.04, sw = 0.05,
                spin = 0.4, colors = listOf("#ffb7c9", "#ffd0dc", "#ff9db5"), sides = 3.0)))
            put("dom-dom", listOf(cssOp("brightness(.85)"),
                P_(40.0, "dot", listOf(0.4, 1.0), -0.03, sw = 0.06, twinkle = 0.2, flicker = 0.8,
                    glow = 3.0, mode = "lighter", colors = listOf("#ffe98a"))))

            // ===== Ánh sáng & flash =====
            put("flash-trang", listOf(fill("#fff", { t, k, _ -> pk(t, 1.4, 5.0) * k }, "screen")))
            // fill without a mode uses normal compositing. pk(t, 1.2, 6) restarts at 1 every 1.2 s
            // and decays as exp(−6·phase), so 0.3 s into a cycle the black layer is
            // 0.85·k·exp(−1.8) ≈ 0.14·k.
            put("flash-den", listOf(fill("#000", { t, k, _ -> 0.85 * k * pk(t, 1.2, 6.0) })))
            // The hue steps every 0.8 s by floor(t/0.8)·0.23 turns, so each burst sits 0.23·360 =
            // 82.8° after the previous one. Contrast and saturation peak with the same pk pulse.
            put("flash-mau", listOf(
                cssOp { t, k, _ -> "contrast(${pk(t, 0.8, 5.0) * 0.5 * k + 1}) saturate(${1 + pk(t, 0.8, 5.0) * k})" },
                fill({ t, _ -> hue(floor(t / 0.8) * 0.23, 100.0, 55.0) },
                    { t, k, _ -> 0.7 * k * pk(t, 0.8, 5.0) }, "screen")))
            // The fill and the CSS op test the same on(t, 10, 0.45) slot, so the white flash and
            // the contrast boost appear together. When the slot is off the CSS op returns an empty
            // string, and css then emits no step.
            put("nhay-trang", listOf(fill("#fff", { t, k, _ -> if (on(t, 10.0, 0.45)) 0.75 * k else 0.0 }, "screen"),
                cssOp { t, _, _ -> if (on(t, 10.0, 0.45)) "contrast(1.3) saturate(1.3)" else "" }))
            // pk(t, 0.5, 7) peaks twice a second. At a peak, brightness is 1 + 0.7·k and contrast
            // 1 + 0.2·k; both decay toward 1.
            put("sang-nhip", listOf(cssOp { t, k, _ -> "brightness(${0.7 * k * pk(t, 0.5, 7.0) + 1}) contrast(${1 + 0.2 * k * pk(t, 0.5, 7.0)})" }))
            // tri(t, 4) rises from 0 to 1 and back over 4 s. Cubing it keeps the leak near its
            // 0.35·k floor most of the cycle, and it reaches k at t = 2, where tri is 1.
            put("ro-sang", listOf(leak(listOf("255,150,60", "255,90,70", "255,220,150"),
                { t, k -> (tri(t, 4.0).pow(3) * 0.65 + 0.35) * k }, 0.3)))
            put("ro-sang-co", listOf(cssOp("sepia(.35) contrast(.92) brightness(1.08)"),
                leak(listOf("255,200,120", "255,170,140"), 0.55, 0.2)))
            put("ro-sang-xanh", listOf(leak(listOf("60,140,255", "120,90,255"), 0.55, 0.25)))
            put("bokeh", listOf(P_(26.0, "bokeh", listOf(3.0, 9.0), -0.02, sw = 0.03, twinkle = 0.15,
                flicker = 0.3, mode = "screen", colors = listOf("#ffb347", "#ffd166", "#ff8c42"))))
            put("bokeh-tim", listOf(P_(16.0, "heart", listOf(4.0, 10.0), -0.03, sw = 0.03, twinkle = 0.15,
                glow = 0.6, swAmp = 0.6, mode = "screen", colors = listOf("#ff4fa3", "#ff7ac1", "#e042ff"))))
            put("tia-sang", listOf(rays()))
            put("loe-ong-kinh", listOf(flare()))

            // ===== Màu & tone =====
            put("mo-mong", listOf(Op { m ->
                buildList {
                    // The list opens with the //SRC marker and then the blur steps, whose radius
                    // is 3·m.r/100 (21.6 px for a 720 px short side); the next shader reads uSrc
                    // as its base.
                    add(AgsvFxMay.Buoc("//SRC")); addAll(AgsvFxMay.blur(3 * m.r / 100))
                    // Screen-blends (mode 1) the blurred texture, multiplied by 1.1, over uSrc at
                    // strength 0.55·k.
                    add(AgsvFxMay.Buoc(
                        "uniform sampler2D uSrc; uniform float uMode, uA; uniform float uNhan;\n\n" +
                        "float sl1(float cb, float cs) { float d = cb <= 0.25 ? ((16.0*cb-12.0)*cb+4.0)*cb : sqrt(cb); return cs <= 0.5 ? cb-(1.0-2.0*cs)*cb*(1.0-cb) : cb+(2.0*cs-1.0)*(d-cb); }\n" +
                        "float ov1(float cb, float cs) { return cb <= 0.5 ? 2.0*cs*cb : 1.0-2.0*(1.0-cs)*(1.0-cb); }\n" +
                        "vec4 blend(vec4 base, vec4 top, float mode, float a) {\n" +
                        "  vec4 r;\n" +
                        "  if (mode < 0.5) r = top + base*(1.0-top.a);\n" +
                        "  else if (mode > 4.5) r = vec4(base.rgb + top.rgb, min(1.0, base.a + top.a));\n" +
                        "  else { vec3 cs = top.a > 0.0 ? top.rgb/top.a : vec3(0.0); vec3 cb = base.rgb; vec3 bm;\n" +
                        "    if (mode < 1.5) bm = cs + cb - cs*cb; else if (mode < 2.5) bm = cs*cb; else if (mode < 3.5) bm = vec3(ov1(cb.r,cs.r), ov1(cb.g,cs.g), ov1(cb.b,cs.b)); else bm = vec3(sl1(cb.r,cs.r), sl1(cb.g,cs.g), sl1(cb.b,cs.b));\n" +
                        "    r = vec4((1.0-top.a)*cb + top.a*bm, base.a + top.a*(1.0-base.a)); }\n" +
                        "  return mix(base, r, clamp(a, 0.0, 1.0));\n" +
                        "}\n" +
                        "float lin1(float c) { return c <= 0.04045 ? c/12.92 : pow((c+0.055)/1.055, 2.4); }\n" +
                        "vec4 linp(vec4 p) { vec3 c = p.a > 0.0 ? p.rgb/p.a : vec3(0.0); return vec4(vec3(lin1(c.r), lin1(c.g), lin1(c.b))*p.a, p.a); }\n\n" +
                        "void main() { vec4 t = texture2D(uTex, v); t = vec4(t.rgb*uNhan, t.a); gl_FragColor = blend(texture2D(uSrc, v), t, uMode, uA); }"
                    ) { g: GlProgram ->
                        g.setFloatUniform("uMode", 1f); g.setFloatUniform("uA", (m.k * 0.55).toFloat()); g.setFloatUniform("uNhan", 1.1f)
                    })
                }
            }, fill("#ffd6f0", { _, _, _ -> 0.1 }, "soft-light")))
            // Black vignette whose ramp starts at 0.35 of the half-diagonal and reaches 0.85·k at
            // the corners.
            put("vignette", listOf(vig(0.85, "0,0,0", 0.35)))
            put("vignette-mem", listOf(cssOp("sepia(.45) saturate(1.1) brightness(1.05)"), vig(0.55, "60,40,10", 0.4)))
            // Strength is (pk·0.45 + 0.5)·k: 0.95·k on each 0.6 s beat, decaying toward 0.5·k
            // between beats.
            put("vignette-nhip", listOf(vig({ t, k -> (pk(t, 0.6, 4.0) * 0.45 + 0.5) * k }, "0,0,0", 0.3)))
            // Paints a seven-stop diagonal gradient each frame with hues i/6 + 0.15·t, so the
            // rainbow cycles once every 1/0.15 ≈ 6.7 s; it is soft-light blended at 0.8·k. Stops 0
            // and 6 share a hue.
            put("cau-vong", listOf(Op { m ->
                listOf(bOv(ve(m) { cv ->
                    val cols = IntArray(7) { i -> argb(hue(i / 6.0 + m.t * 0.15, 100.0, 60.0)) }
                    // ve pre-scales the canvas, so this rect in frame units covers the whole
                    // bitmap.
                    cv.drawRect(0f, 0f, m.w.toFloat(), m.h.toFloat(), Paint().apply {
                        shader = LinearGradient(0f, 0f, m.w.toFloat(), m.h.toFloat(),
                            cols, FloatArray(7) { i -> i / 6f }, Shader.TileMode.CLAMP) })
                }, "soft-light", m.k * 0.8))
            }))

            // ===== Màn hình / TV =====
            put("den-disco", listOf(disco()))
            // Order matters here. The colour matrix and the warp act on the picture; scanlines,
            // grain and vignette go over the warped image; and the TV bezel is drawn last so it
            // stays straight.
            put("tv-co", listOf(cssOp("saturate(.8) contrast(1.1) brightness(1.08)"),
                warp(1.0, 0.22), scan(0.22, 1.1, 0.35), grain(0.12), vig(0.5, "0,0,0", 0.5), frame("tv")))
            // In each slot floor(1.5·t), the cell with index (h·12).toInt() returns null; grid
            // skips it, so the black fill shows. Cells whose index is a multiple of 3 (0, 3, 6, 9)
            // get the desaturated, brightened filter.
            put("tv-tuong", listOf(grid(4, 3, 1.2) { i, t, _ ->
                if (i == (h(floor(1.5 * t)) * 12).toInt()) null
                else Cell(f = if (i % 3 != 0) "" else "saturate(.5) brightness(1.15)") }, scan(0.15, 1.0)))
            put("tv-nhieu", listOf(cssOp("grayscale(.6) contrast(1.15)"), grain(0.55, "overlay"), scan(0.18, 1.0)))
            // Both ops test on(t, 3, 0.35). While a slot is on, the camera zooms to 0.82 and the
            // channel split, scanlines, colour grain at 30 fps and the TV frame are added.
            // Otherwise the second op returns nothing and the camera stays at zoom 1.
            put("tv-hong", listOf(cam { t, _ -> Cam(if (on(t, 3.0, 0.35)) 0.82 else 1.0, 0.0, 0.0, 0.0) },
                Op { m -> if (!on(m.t, 3.0, 0.35)) emptyList()
                    else rgb { _, _ -> 0.012 to 0.0 }.ra(m) + scan(0.35, 1.0).ra(m) + grain(0.5, "screen", true, 30.0).ra(m) + frame("tv").ra(m) }))
            // In half-second slots that pass on(t, 2, 0.25), the picture shifts vertically by
            // fr(6t) − 0.5 of the height, sweeping through the whole range six times a second.
            put("tv-static", listOf(cam { t, _ -> Cam(1.0, 0.0, if (on(t, 2.0, 0.25)) fr(6 * t) - 0.5 else 0.0, 0.0) },
                vig(0.95, "0,0,0", 0.25), grain(0.45, "screen", false, 30.0)))
            put("crt-loi", listOf(warp(1.0, 0.3), scan(0.25, 1.0), vig(0.6), frame("tv")))
            // Duotone from near-black green to pale green, with the ends given as 0..1 channel
            // fractions.
            put("crt-xanh", listOf(tone(0.0, doubleArrayOf(0.0, 0.07058823529411765, 0.0),
                doubleArrayOf(0.6666666666666666, 1.0, 0.6274509803921569)),
                warp(1.0, 0.25), scan(0.35, 1.0, 0.3), vig(0.9, "0,0,0", 0.3), frame("tv")))
            put("crt-retro", listOf(cssOp("saturate(1.3) contrast(1.15)"), rgb { _, _ -> 0.004 to 0.0 },
                scan(0.3, 1.0, 0.5), fill("#fff", { t, k, _ -> if (on(t, 1.5, 0.12)) 0.8 * k else 0.0 }, "screen"), frame("tv")))
            // The channel offset is 0.006 of the width at all times and rises to 0.026 in on
            // slots. slice uses seed 5, so its slots are independent of the rgb op's.
            put("vhs", listOf(cssOp("saturate(1.25) contrast(1.05) blur(.4px)"),
                rgb { t, _ -> ((if (on(t, 4.0, 0.2)) 0.02 else 0.0) + 0.006) to 0.0 },
                slice({ t, _ -> if (on(t, 3.0, 0.2, 5.0)) 0.6 else 0.0 }, 5),
                grain(0.18, "overlay", true), scan(0.12, 0.8, 0.25), frame("vhs")))
            // The camera zooms to 1.02 and jitters vertically by smooth noise at 20 Hz, up to
            // ±0.004 of the height, before grain, scratches and vignette.
            put("phim-cu", listOf(cssOp("sepia(.6) contrast(1.15) brightness(.95)"),
                cam { t, _ -> Cam(1.02, 0.0, nz(20 * t, 4.0) * 0.004, 0.0) },
                grain(0.3), scratch(), vig(0.6)))
            put("am-ban-phim", listOf(cssOp("invert(1) sepia(.3) contrast(1.1)"), frame("phim")))
            put("dai-phim", listOf(cssOp("sepia(.2) contrast(1.05)"), frame("phim")))
            put("hat-phim", listOf(grain(0.35, "overlay"), cssOp("contrast(1.05)")))
            put("trang-den", listOf(cssOp("grayscale(1) contrast(1.35)"), grain(0.2), vig(0.7)))
            put("sepia", listOf(cssOp("sepia(.85) contrast(1.05)"), vig(0.35, "60,30,0")))
            put("polaroid", listOf(cssOp("saturate(.85) sepia(.15) brightness(1.06)"), frame("polaroid")))
            put("dien-anh", listOf(cssOp("contrast(1.12) saturate(1.15)"),
                fill("#1a6b8a", { _, _, _ -> 0.18 }, "soft-light"), frame("cinema")))
            put("quay-rec", listOf(frame("rec")))
            put("dv-retro", listOf(cssOp("saturate(1.2) contrast(1.08)"), grain(0.12, "overlay", true),
                frame("ngay")))
            put("bui-cu", listOf(cssOp("contrast(.85) brightness(1.1) saturate(.8)"),
                fill("#e8ddc8", { _, _, _ -> 0.25 }, "screen"), scratch(1, 22)))

            // ===== Rung / glitch =====
            put("tach-mau", listOf(rgb { _, k -> 0.008 * k to 0.003 * k }))
            // shake(0.03, 10) moves the camera by noise up to ±0.03·k of the frame and rotates by
            // half that. The red/blue split follows a separate noise stream.
            put("rgb-rung", listOf(cam(shake(0.03, 10.0)),
                rgb { t, k -> 0.025 * k * nz(10 * t, 6.0) to 0.0 }))
            // Nine slices at strength k during on(t, 4, 0.45) slots. Tinted slices take colour i %
            // 3 from the list, and the rgb op uses the same test, so the split coincides with the
            // slicing.
            put("glitch-cat", listOf(slice({ t, k -> if (on(t, 4.0, 0.45)) k else 0.0 }, 9, listOf("#00e5ff", "#ff2bd6", "#fff200")),
                rgb { t, _ -> (if (on(t, 4.0, 0.45)) 0.015 else 0.0) to 0.0 }))
            // Seeds 2, 3 and 4 make pixelation, inversion and slicing fire in independent
            // fifth-of-a-second slots, with different duty cycles.
            put("glitch-pixel", listOf(pix { t, _ -> if (on(t, 5.0, 0.3, 2.0)) 3.0 else 0.0 },
                cssOp { t, _, _ -> if (on(t, 5.0, 0.12, 3.0)) "invert(1)" else "" },
                slice({ t, _ -> if (on(t, 5.0, 0.3, 4.0)) 0.5 else 0.0 }, 6)))
            // Cell size is (1 + 5·tri(t, 2))·k percent of m.r. For k = 1 and a 720 px short side
            // it swings from 7.2 px to 43.2 px and back every 2 s.
            put("khoi-vuong", listOf(pix { t, k -> (1 + 5 * tri(t, 2.0)) * k }))
            put("mosaic", listOf(pix { _, k -> 4.5 * k }))
            // Ten bars per tenth-second slot f. Position comes from h(f, i) and h(f, i + 1), width
            // is up to 0.2·m.r and height 0.02·m.r. Bars whose h(f, 3 + i) is 0.5 or more get
            // alpha 0.
            put("nhieu-so", listOf(slice({ _, _ -> 0.7 }, 12, listOf("#00ffd0", "#ff0055")),
                Op { m -> val f = floor(m.t * 10); listOf(bOv(ve(m) { cv ->
                    repeat(10) { i -> cv.drawRect((h(f, i.toDouble()) * m.w).toFloat(), (h(f, i + 1.0) * m.h).toFloat(),
                        (h(f, i.toDouble()) * m.w + m.r * 0.2 * h(f, 2 + i.toDouble())).toFloat(),
                        (h(f, i + 1.0) * m.h + m.r * 0.02).toFloat(),
                        Paint().apply { color = argb(listOf("#0ff", "#f0f", "#ff0", "#fff")[i % 4], (if (h(f, 3 + i.toDouble()) < 0.5) 1.0 else 0.0) * (m.k * 0.5)) }) }
                }, null, 1.0)) }))
            put("am-ban-nhay", listOf(cssOp { t, _, _ -> if (on(t, 3.0, 0.3)) "invert(1) contrast(1.2)" else "" }))
            put("neon-scan", listOf(fill("#ff3fd2", { t, k, _ -> (pk(t, 0.9, 4.0) * 0.25 + 0.18) * k }, "screen"), scan(0.25, 1.0, 0.6)))
            // Warp mode 9 adds a fine horizontal ripple, and white scanlines are laid over it.
            put("song-scan", listOf(warp(9.0), scan(0.25, 1.4, 0.0, "255,255,255")))
            // During on(t, 6, 0.25) slots the camera jumps sideways by (h − 0.5)·0.08 of the
            // width. The constant 1.05 zoom is kept in both branches.
            put("giat-hinh", listOf(cam { t, _ -> if (on(t, 6.0, 0.25)) Cam(1.05, (h(floor(6 * t)) - 0.5) * 0.08, 0.0, 0.0) else Cam(1.05, 0.0, 0.0, 0.0) },
                rgb { t, _ -> (if (on(t, 6.0, 0.25)) 0.02 else 0.0) to 0.0 }))
            // Warp mode 0 with a = 1.7 remaps radius r ≤ 0.96 to (r/0.96)^1.7·0.96·1.04, a
            // fisheye. Points beyond 0.96 call S far outside the frame, and the round frame covers
            // the edge.
            put("mat-ca", listOf(warp(0.0, 1.7), frame("tron")))
            put("mat-ca-lech", listOf(warp(0.0, 1.5), rgb { t, _ -> (if (on(t, 3.0, 0.3)) 0.02 else 0.004) to 0.0 }, frame("tron")))

            // ===== Biến dạng =====
            put("loi-giua", listOf(warp(2.0)))
            // Warp mode 3 raises r to a negative power that swings with a triangle wave over 2 s,
            // so the middle shrinks and recovers.
            put("lom-giua", listOf(warp(3.0)))
            put("gon-song", listOf(warp(4.0)))
            put("song-ngang", listOf(warp(5.0)))
            put("xoay-xoan", listOf(warp(6.0)))
            put("hoi-nong", listOf(warp(7.0), leak(listOf("255,180,90"), 0.3, 0.3)))
            put("thach", listOf(warp(8.0)))
            // Fourteen fluted strips at the default 2.2 magnification.
            put("kinh-soc", listOf(flute(14)))
            put("kinh-soc-nhieu", listOf(cssOp("grayscale(1) contrast(1.15)"), flute(9, 3.0)))

            // ===== Chuyển động =====
            put("rung", listOf(cam(shake(0.025, 12.0))))
            // echo adds two layers, seeing i/n = 0.5 and 1. They shift sideways by noise times
            // 0.02·i and are blended at alpha 0.35 over the shaken frame.
            put("rung-manh", listOf(cam(shake(0.05, 30.0, 1.12)),
                echo(2, { i, t, _ -> Echo(1.0, nz(30 * t, 9.0) * 0.02 * i, 0.0, 0.0, 0.35) })))
            // Zoom pulses to 1 + 0.12·k on each 0.6 s beat and decays with rate 6.
            put("zoom-nhip", listOf(cam { t, k -> Cam(1 + 0.12 * k * pk(t, 0.6, 6.0), 0.0, 0.0, 0.0) }))
            put("zoom-kinh", listOf(cam { t, k -> Cam(1 + 0.35 * k * fr(t / 3), 0.0, 0.0, 0.0) }))
            // Ten layers zoomed up to 1 + 0.25·p. Every layer returns null once the pulse p is
            // 0.02 or below, so quiet frames emit only the base step.
            put("zoom-mo", listOf(echo(10, { i, t, k -> val p = pk(t, 1.2, 4.0) * k
                if (p > 0.02) Echo(0.25 * i * p + 1, 0.0, 0.0, 0.0, 0.22) else null })))
            // The same pk(t, 2, 3) pulse drives the zoom, a noisy sideways shift and a rotation of
            // up to 1.2·k rad. The echo layers rotate back in steps of −0.25·p.
            put("xoay-rung", listOf(cam { t, k -> val p = pk(t, 2.0, 3.0) * k
                Cam(0.3 * p + 1.15, nz(20 * t, 2.0) * 0.02 * p, 0.0, p * 1.2) },
                echo(6, { i, t, k -> val p = pk(t, 2.0, 3.0) * k
                    if (p > 0.03) Echo(1.0, 0.0, 0.0, -i * 0.25 * p, 0.25) else null })))
            put("lac-lu", listOf(cam { t, k -> Cam(1.15, 0.0, 0.0, sin(2.5 * t) * 0.08 * k) }))
            // Eight layers, each zoomed a little more and rotated by 0.12·i·k·tri(t, 2), at alpha
            // 0.2.
            put("nhoe-xoay", listOf(echo(8, { i, t, k -> Echo(1 + 0.04 * i * k, 0.0, 0.0, 0.12 * i * k * tri(t, 2.0), 0.2) })))
            put("nhoe-ngang", listOf(echo(8, { i, t, k -> Echo(1.0, (i - 0.5) * 0.06 * k * (sin(3 * t) * 0.5 + 0.5), 0.0, 0.0, 0.2) })))
            // Blur radius is 2.5·k percent of m.r; css keeps only digits, '.' and '-', so the px
            // suffix is dropped.
            put("mo", listOf(cssOp { _, k, m -> "blur(${2.5 * k * m.r / 100}px)" }))
            // max(0.01, …) keeps the blur argument positive at tri's zero points, where the radius
            // would otherwise be 0.
            put("lay-net", listOf(Op { m -> css("blur(${kotlin.math.max(0.01, m.k * 2.4 * tri(m.t, 3.0) * m.r / 100)}px)", m) }))
            // Three screen layers whose zoom grows with fr(t) over each second while their alpha
            // falls as (1 − fr(t))·0.35.
            put("bong-ma", listOf(echo(3, { i, t, k -> Echo(0.12 * i * k * fr(t) + 1, 0.0, 0.0, 0.0, (1 - fr(t)) * 0.35) }, "screen")))
            put("nhip-tim", listOf(cam { t, k -> Cam(1 + 0.07 * k * (pk(t, 0.8, 9.0) + pk(t - 0.2, 0.8, 9.0) * 0.6), 0.0, 0.0, 0.0) },
                cssOp { t, k, _ -> "brightness(${1 + 0.25 * k * pk(t, 0.8, 9.0)})" }))

            // ===== Bố cục =====
            put("guong", listOf(mirror(true, false)))
            // Both flags: the quadrant is reflected across both centre lines.
            put("guong-4", listOf(mirror(true, true)))
            put("chia-2", listOf(grid(2, 1, 0.0)))
            // Only the centre cell (i = 1) keeps its colour; the outer cells are greyscaled.
            put("chia-3", listOf(grid(3, 1, 0.6) { i, _, _ -> Cell(f = if (i == 1) "" else "grayscale(1)") }))
            put("chia-4", listOf(grid(2, 2, 0.8)))
            put("luoi-9", listOf(grid(3, 3, 0.6)))
            // Cell i shows once i·7 mod 9 ≤ floor(fr(t/3)·11), so cells appear in the order 0, 4,
            // 8, 3, 7, 2, 6, 1, 5. All nine are visible for the last 3/11 of each 3 s cycle.
            put("nhan-ban-hien", listOf(grid(3, 3, 0.6) { i, t, _ -> if (i * 7 % 9 <= floor(fr(t / 3) * 11).toInt()) Cell() else null }))
            // Each of the four cells gets a 90° further hue rotation after strong saturation and
            // contrast.
            put("pop-art", listOf(grid(2, 2, 0.0) { i, _, _ -> Cell(f = "saturate(3) contrast(1.4) hue-rotate(${i * 90}deg)") }))
            // Odd-indexed cells are mirrored horizontally through uLat.
            put("guong-lat", listOf(grid(3, 2, 0.6) { i, _, _ -> Cell(lat = i % 2 == 1) }))

            // ===== Nét vẽ / phong cách =====
            put("phac-thao", listOf(edge(0.0, 3.2)))
            // Edge kind 3: luma posterised to three levels, with strong edges forced to black.
            put("truyen-tranh", listOf(edge(3.0, 3.0)))
            put("halftone", listOf(half(2.0)))
            // Cell size 1.8% of m.r; each dot takes the colour read at its cell centre instead of
            // the ink colour.
            put("halftone-mau", listOf(half(1.8, "#111", mau = true)))
            put("vien-neon", listOf(edge(2.0, 4.0)))
            put("phan-bang", listOf(edge(1.0, 3.0)))
            put("nhiet", listOf(tone(1.0)))
            // Duotone from dark blue to pink, with the ends given as 0..1 fractions.
            put("duotone", listOf(tone(0.0, doubleArrayOf(0.11764705882352941, 0.0784313725490196, 0.47058823529411764),
                doubleArrayOf(1.0, 0.47058823529411764, 0.7450980392156863))))
            put("poster", listOf(tone(2.0)))
            put("am-ban", listOf(cssOp("invert(1)")))
            put("den-trang-cung", listOf(tone(3.0)))
            put("mau-keo", listOf(cssOp("saturate(1.8) contrast(1.15) hue-rotate(-10deg)"),
                fill("#ff9fd6", { _, _, _ -> 0.2 }, "soft-light")))
            put("kim-tuyen", listOf(fill("#ffb84d", { _, _, _ -> 0.12 }, "soft-light"),
                P_(160.0, "dot", listOf(0.15, 0.5), 0.03, flicker = 1.0, glow = 2.0, mode = "lighter", colors = listOf("#ffd66b", "#fff3c4", "#ffb52e"))))
            put("lap-lanh", listOf(P_(26.0, "star", listOf(1.5, 4.5), 0.0, spin = 0.1,
                flicker = 1.0, glow = 0.8, mode = "lighter", colors = listOf("#fff"))))
            put("phao-giay", listOf(P_(90.0, "rect", listOf(1.0, 2.2), 0.22, sw = 0.02,
                spin = 0.5, colors = listOf("hue"), sides = 5.0)))
            put("phao-hoa", listOf(cssOp("brightness(.8)"), fw(trail = 0.5)))
            put("phao-hoa-dem", listOf(cssOp("brightness(.55) saturate(.8)"), fw(6, 2.0, 40)))
            put("tim-bay", listOf(P_(26.0, "heart", listOf(1.5, 4.0), -0.12, sw = 0.03,
                colors = listOf("#ff3b6b", "#ff7aa2", "#ffc1d3"), alpha = 1.0)))
            put("sao-roi", listOf(P_(45.0, "star5", listOf(1.0, 3.0), 0.2, spin = 0.3,
                glow = 0.8, colors = listOf("#ffe46b", "#fff", "#9be7ff"))))
            put("tia-lua", listOf(P_(70.0, "dot", listOf(0.2, 0.6), -0.35, sw = 0.015, twinkle = 1.2, flicker = 0.5,
                glow = 3.0, mode = "lighter", colors = listOf("#ffb02e", "#ff6a1a", "#ffe08a"), alpha = 1.0)))
            put("bong-bong", listOf(P_(30.0, "bubble", listOf(2.0, 6.0), -0.08, sw = 0.02,
                colors = listOf("rgba(255,255,255,.75)"))))
            // Hue jumps by 60·k degrees every half second, and the camera zoom pulses on a 0.5 s
            // beat.
            put("tiec-nhip", listOf(cssOp { t, k, _ -> "hue-rotate(${floor(2 * t) * 60 * k}deg) saturate(${1 + 0.6 * k})" },
                cam { t, k -> Cam(1 + 0.06 * k * pk(t, 0.5, 8.0), 0.0, 0.0, 0.0) }))
        }
    }



    // ── toán học dùng chung ───────────────────────────────────────────────
    fun cl(v: Double) = if (v < 0.0) 0.0 else if (v > 1.0) 1.0 else v
    /**
     * Linear interpolation: L(2, 6, 0.25) = 3. p is not clamped, so values outside [0,1]
     * extrapolate.
     */
    fun L(a: Double, b: Double, p: Double) = a + (b - a) * p
    /**
     * Fractional part toward −∞: fr(−0.25) = 0.75, so the result stays in [0,1) for negative
     * inputs too.
     */
    fun fr(v: Double) = v - floor(v)
    /**
     * Deterministic hash in [0,1): the sine of a linear mix of a and b, scaled and reduced by fr.
     * Effects key it on time slots and indices, so the same inputs always pick the same value.
     */
    fun h(a: Double, b: Double = 0.0) = fr(sin(a * 127.1 + b * 311.7) * 43758.5453)
    /** noise mượt [-1,1]. */
    fun nz(t: Double, s: Double = 0.0): Double {
        // Value noise: the hashes at integer points i and i + 1 are eased with the smoothstep u =
        // f²(3 − 2f) and mapped to [−1,1]. At f = 0.5, u = 0.5 and the result is the midpoint of
        // the two.
        val i = floor(t); val f = t - i
        val a = h(i, s); val b = h(i + 1.0, s)
        val u = f * f * (3.0 - 2.0 * f)
        return 2.0 * L(a, b, u) - 1.0
    }
    /** xung suy giảm mũ theo pha của chu kỳ p: exp(-d * pha). */
    fun pk(t: Double, p: Double, d: Double = 8.0) =
        exp(-d * (((t % p) + p) % p))
    /**
     * Triangle wave with period p: f = 0 and 1 give 0, f = 0.25 gives 0.5, f = 0.5 gives 1.
     */
    fun tri(t: Double, p: Double): Double { val f = fr(t / p); return 1.0 - abs(f * 2.0 - 1.0) }
    /**
     * Time is cut into slots of 1/rate seconds, and a slot is on when its hash with seed s is
     * below duty. Different s values give independent on/off patterns at the same rate.
     */
    fun on(t: Double, rate: Double, duty: Double, s: Double = 0.0) =
        h(floor(t * rate), s) < duty

    // ── màu CSS → RGBA [0,1] ───────────────────────────────────────────────
    fun rgba(s0: String): DoubleArray {
        val s = s0.trim()
        // The #rgb short form doubles each digit, so "#0ff" becomes "00ffff". Hex colours always
        // get alpha 1.
        if (s.startsWith("#")) {
            var hx = s.drop(1)
            if (hx.length == 3) hx = hx.map { "$it$it" }.joinToString("")
            // A hex string that fails to parse falls back to 0xFFFFFF, i.e. white.
            val v = hx.toLongOrNull(16) ?: 0xFFFFFF
            val r = ((v shr 16) and 0xFF) / 255.0
            val g = ((v shr 8) and 0xFF) / 255.0
            val b = (v and 0xFF) / 255.0
            return doubleArrayOf(r, g, b, 1.0)
        }
        // Functional forms: the text between the first '(' and ')' is split on commas and trimmed
        // of spaces and '%'; non-numbers become 0.
        val open = s.indexOf('('); val close = s.indexOf(')')
        if (open >= 0 && close > open) {
            val nums = s.substring(open + 1, close).split(",")
                .map { it.trim().trim(' ', '%').toDoubleOrNull() ?: 0.0 }
            if (s.startsWith("rgb") && nums.size >= 3)
                // rgb and rgba divide by 255 and take a fourth value as alpha unchanged, so
                // "rgba(210,225,255,.55)" gives (0.82, 0.88, 1.0, 0.55).
                return doubleArrayOf(nums[0] / 255, nums[1] / 255, nums[2] / 255, if (nums.size > 3) nums[3] else 1.0)
            if (s.startsWith("hsl") && nums.size >= 3) {
                // "hsl(120,100%,50%)" is passed as hsl(1/3, 1, 0.5), which gives (0, 1, 0); alpha
                // is always 1 on this path.
                val c = hsl(nums[0] / 360, nums[1] / 100, nums[2] / 100)
                return doubleArrayOf(c[0], c[1], c[2], 1.0)
            }
        }
        // Anything else, including named colours or "hsl" with fewer than three numbers, yields
        // opaque white.
        return doubleArrayOf(1.0, 1.0, 1.0, 1.0)
    }

    /**
     * Hue is a fraction of a turn, wrapped by fr. Chroma is c = (1 − |2l − 1|)·s, x is the second
     * component in the 60° sector, and m lifts all channels. For h = 0.5, s = 1, l = 0.5: c = 1, x
     * = 1 − |3 % 2 − 1| = 1, the sector [3/6, 4/6) gives (0, x, c) = (0, 1, 1), and m = 0.
     */
    fun hsl(h0: Double, s: Double, l: Double): DoubleArray {
        val h = fr(h0)
        val c = (1 - abs(2 * l - 1)) * s
        val x = c * (1 - abs((6 * h) % 2 - 1))
        val m = l - c / 2
        val p = when {
            h < 1 / 6.0 -> doubleArrayOf(c, x, 0.0)
            h < 2 / 6.0 -> doubleArrayOf(x, c, 0.0)
            h < 3 / 6.0 -> doubleArrayOf(0.0, c, x)
            h < 4 / 6.0 -> doubleArrayOf(0.0, x, c)
            h < 5 / 6.0 -> doubleArrayOf(x, 0.0, c)
            else -> doubleArrayOf(c, 0.0, x)
        }
        return doubleArrayOf(p[0] + m, p[1] + m, p[2] + m)
    }

    fun hue(i: Double, s: Double = 90.0, l: Double = 60.0): String {
        // Converts a fraction of a turn to degrees in [0, 360): i = 1.25 gives 90, and i = −0.25
        // gives −90 + 360 = 270.
        val deg = 360.0; val h = i * deg - floor(i * deg / deg) * deg
        return "hsl($h,$s%,$l%)"
    }
    /**
     * Parses "r,g,b" in 0..255 into fractions. Fewer than three numbers gives white, and extra
     * values such as alpha are ignored.
     */
    fun rgbStr(s: String): DoubleArray {
        val p = s.split(",").mapNotNull { it.trim().toDoubleOrNull() }
        return if (p.size >= 3) doubleArrayOf(p[0] / 255, p[1] / 255, p[2] / 255) else doubleArrayOf(1.0, 1.0, 1.0)
    }
    /**
     * Each of the first three channels goes through AgsvTuyenTinh.giai before being uploaded.
     * bCol, bRad, slice and the polaroid frame use this, while half and scan upload raw values.
     */
    private fun lin(c: DoubleArray): FloatArray =
        FloatArray(3) { AgsvTuyenTinh.giai(c[it]).toFloat() }
    private fun raw(c: DoubleArray): FloatArray = FloatArray(3) { c[it].toFloat() }
    /**
     * Clamps to [0,1], then rounds: 0.5 → 127.5 → 128.
     */
    private fun channelToByte(v: Double): Int = (cl(v) * 255).roundToInt()
    /** RGBA [0,1] → ARGB 32-bit đóng gói trong `Int`. */
    fun argb(c: DoubleArray, a: Double = 1.0): Int {
        // Final alpha is the colour's own alpha times a: rgba(…, .5) with a = 0.6 gives 0.3, i.e.
        // byte 77.
        val alpha = if (c.size > 3) c[3] else 1.0
        val alphaByte = channelToByte(alpha * a)
        val red = channelToByte(c[0])
        val green = channelToByte(c[1])
        val blue = channelToByte(c[2])

        // Packs A, R, G, B as an Android colour Int. An alpha byte of 128 or more sets bit 31,
        // which makes the Int negative, as colour ints normally are.
        return (alphaByte shl 24) or (red shl 16) or (green shl 8) or blue
    }
    fun argb(s: String, a: Double = 1.0): Int = argb(rgba(s), a)

    /**
     * Null or unknown names give 0, the premultiplied source-over branch of blend.
     */
    private fun mode(m: String?): Float = MODE[m] ?: 0f

    // ────────────────────────────────────────────────────────────────────
    // Adapter: tạo bước FX → GLSL.
    // ────────────────────────────────────────────────────────────────────
    private fun bOv(bm: Bitmap, mode: String?, a: Double) = AgsvFxMay.Buoc(
        "uniform sampler2D uOv; uniform float uMode, uA;\n\nfloat sl1(float cb, float cs) { float d = cb <= 0.25 ? ((16.0*cb-12.0)*cb+4.0)*cb : sqrt(cb); return cs <= 0.5 ? cb-(1.0-2.0*cs)*cb*(1.0-cb) : cb+(2.0*cs-1.0)*(d-cb); }\nfloat ov1(float cb, float cs) { return cb <= 0.5 ? 2.0*cs*cb : 1.0-2.0*(1.0-cs)*(1.0-cb); }\nvec4 blend(vec4 base, vec4 top, float mode, float a) {\n  vec4 r;\n  if (mode < 0.5) r = top + base*(1.0-top.a);\n  else if (mode > 4.5) r = vec4(base.rgb + top.rgb, min(1.0, base.a + top.a));\n  else { vec3 cs = top.a > 0.0 ? top.rgb/top.a : vec3(0.0); vec3 cb = base.rgb; vec3 bm;\n    if (mode < 1.5) bm = cs + cb - cs*cb; else if (mode < 2.5) bm = cs*cb; else if (mode < 3.5) bm = vec3(ov1(cb.r,cs.r), ov1(cb.g,cs.g), ov1(cb.b,cs.b)); else bm = vec3(sl1(cb.r,cs.r), sl1(cb.g,cs.g), sl1(cb.b,cs.b));\n    r = vec4((1.0-top.a)*cb + top.a*bm, base.a + top.a*(1.0-base.a)); }\n  return mix(base, r, clamp(a, 0.0, 1.0));\n}\nfloat lin1(float c) { return c <= 0.04045 ? c/12.92 : pow((c+0.055)/1.055, 2.4); }\nvec4 linp(vec4 p) { vec3 c = p.a > 0.0 ? p.rgb/p.a : vec3(0.0); return vec4(vec3(lin1(c.r), lin1(c.g), lin1(c.b))*p.a, p.a); }\n\nvoid main() { vec4 b = texture2D(uTex, v); vec4 o = linp(texture2D(uOv, vec2(v.x, 1.0 - v.y))); gl_FragColor = blend(b, o, uMode, uA); }",
        bm,
    ) { p ->
        p.setFloatUniform("uMode", mode(mode)); p.setFloatUniform("uA", a.toFloat())
    }

    /**
     * The blend shader's thresholds (< 0.5 normal, < 1.5 screen, < 2.5 multiply, < 3.5 overlay, <
     * 4.5 soft-light, else additive) line up with MODE's values. The colour is linearised and
     * premultiplied by its own alpha before upload, and a sets the mix strength.
     */
    private fun bCol(c: DoubleArray, mode: String?, a: Double) = AgsvFxMay.Buoc(
        "uniform vec4 uCol; uniform float uMode, uA;\n\nfloat sl1(float cb, float cs) { float d = cb <= 0.25 ? ((16.0*cb-12.0)*cb+4.0)*cb : sqrt(cb); return cs <= 0.5 ? cb-(1.0-2.0*cs)*cb*(1.0-cb) : cb+(2.0*cs-1.0)*(d-cb); }\nfloat ov1(float cb, float cs) { return cb <= 0.5 ? 2.0*cs*cb : 1.0-2.0*(1.0-cs)*(1.0-cb); }\nvec4 blend(vec4 base, vec4 top, float mode, float a) {\n  vec4 r;\n  if (mode < 0.5) r = top + base*(1.0-top.a);\n  else if (mode > 4.5) r = vec4(base.rgb + top.rgb, min(1.0, base.a + top.a));\n  else { vec3 cs = top.a > 0.0 ? top.rgb/top.a : vec3(0.0); vec3 cb = base.rgb; vec3 bm;\n    if (mode < 1.5) bm = cs + cb - cs*cb; else if (mode < 2.5) bm = cs*cb; else if (mode < 3.5) bm = vec3(ov1(cb.r,cs.r), ov1(cb.g,cs.g), ov1(cb.b,cs.b)); else bm = vec3(sl1(cb.r,cs.r), sl1(cb.g,cs.g), sl1(cb.b,cs.b));\n    r = vec4((1.0-top.a)*cb + top.a*bm, base.a + top.a*(1.0-base.a)); }\n  return mix(base, r, clamp(a, 0.0, 1.0));\n}\nfloat lin1(float c) { return c <= 0.04045 ? c/12.92 : pow((c+0.055)/1.055, 2.4); }\nvec4 linp(vec4 p) { vec3 c = p.a > 0.0 ? p.rgb/p.a : vec3(0.0); return vec4(vec3(lin1(c.r), lin1(c.g), lin1(c.b))*p.a, p.a); }\n\nvoid main() { gl_FragColor = blend(texture2D(uTex, v), uCol, uMode, uA); }",
    ) { p ->
        val l = lin(c); val al = (if (c.size > 3) c[3] else 1.0).toFloat()
        p.setFloatsUniform("uCol", floatArrayOf(l[0] * al, l[1] * al, l[2] * al, al))
        p.setFloatUniform("uMode", mode(mode)); p.setFloatUniform("uA", a.toFloat())
    }

    /**
     * Radial gradient step. At distance r0 or less from (cx, cy) the colour is c0 with alpha a0,
     * at r1 or more it is c1 with alpha a1, linear between. max(0.0001, r1 − r0) avoids a zero
     * divisor when the radii meet. cy is in shader coordinates, so disco and leak pass m.h − y for
     * canvas positions.
     */
    private fun bRad(
        cx: Double, cy: Double, r0: Double, r1: Double,
        c0: DoubleArray, a0: Double, c1: DoubleArray, a1: Double, mode: String?, a: Double,
    ) = AgsvFxMay.Buoc(
        "uniform vec2 uC; uniform float uR0, uR1, uMode, uA; uniform vec4 uC0, uC1;\n\nfloat sl1(float cb, float cs) { float d = cb <= 0.25 ? ((16.0*cb-12.0)*cb+4.0)*cb : sqrt(cb); return cs <= 0.5 ? cb-(1.0-2.0*cs)*cb*(1.0-cb) : cb+(2.0*cs-1.0)*(d-cb); }\nfloat ov1(float cb, float cs) { return cb <= 0.5 ? 2.0*cs*cb : 1.0-2.0*(1.0-cs)*(1.0-cb); }\nvec4 blend(vec4 base, vec4 top, float mode, float a) {\n  vec4 r;\n  if (mode < 0.5) r = top + base*(1.0-top.a);\n  else if (mode > 4.5) r = vec4(base.rgb + top.rgb, min(1.0, base.a + top.a));\n  else { vec3 cs = top.a > 0.0 ? top.rgb/top.a : vec3(0.0); vec3 cb = base.rgb; vec3 bm;\n    if (mode < 1.5) bm = cs + cb - cs*cb; else if (mode < 2.5) bm = cs*cb; else if (mode < 3.5) bm = vec3(ov1(cb.r,cs.r), ov1(cb.g,cs.g), ov1(cb.b,cs.b)); else bm = vec3(sl1(cb.r,cs.r), sl1(cb.g,cs.g), sl1(cb.b,cs.b));\n    r = vec4((1.0-top.a)*cb + top.a*bm, base.a + top.a*(1.0-base.a)); }\n  return mix(base, r, clamp(a, 0.0, 1.0));\n}\nfloat lin1(float c) { return c <= 0.04045 ? c/12.92 : pow((c+0.055)/1.055, 2.4); }\nvec4 linp(vec4 p) { vec3 c = p.a > 0.0 ? p.rgb/p.a : vec3(0.0); return vec4(vec3(lin1(c.r), lin1(c.g), lin1(c.b))*p.a, p.a); }\n\nvoid main() { float tt = clamp((distance(D(), uC) - uR0)/max(0.0001, uR1 - uR0), 0.0, 1.0); vec4 c = mix(vec4(uC0.rgb*uC0.a, uC0.a), vec4(uC1.rgb*uC1.a, uC1.a), tt); gl_FragColor = blend(texture2D(uTex, v), c, uMode, uA); }",
    ) { p ->
        p.setFloatsUniform("uC", floatArrayOf(cx.toFloat(), cy.toFloat()))
        p.setFloatUniform("uR0", r0.toFloat()); p.setFloatUniform("uR1", r1.toFloat())
        val l0 = lin(c0); val l1 = lin(c1)
        // Alphas are clamped to [0,1]; the shader premultiplies the linear rgb by them.
        p.setFloatsUniform("uC0", floatArrayOf(l0[0], l0[1], l0[2], cl(a0).toFloat()))
        p.setFloatsUniform("uC1", floatArrayOf(l1[0], l1[1], l1[2], cl(a1).toFloat()))
        p.setFloatUniform("uMode", mode(mode)); p.setFloatUniform("uA", a.toFloat())
    }


    /**
     * Builds a Mat from three row lists; bias defaults to zero.
     */
    private fun matHang(r: List<Double>, g: List<Double>, b: List<Double>, bias: List<Double> = listOf(0.0,0.0,0.0)) =
        Mat((r + g + b).toDoubleArray(), bias.toDoubleArray())

    /**
     * Each row is (1 − s) times the luma weights, plus s on the diagonal. s = 0 maps every pixel
     * to its luma, and s = 1 is the identity. s = 3, as in pop-art, makes off-diagonal weights
     * negative and pushes channels away from luma.
     */
    private fun matSat(s: Double): Mat {
        val l = doubleArrayOf(0.2125, 0.7154, 0.0721)
        val m = DoubleArray(9) { idx -> val i = idx / 3; val j = idx % 3; (1 - s) * l[j] + if (i == j) s else 0.0 }
        return Mat(m)
    }

    private fun matHue(a: Double) = Mat(DoubleArray(9) { idx ->
        val id = if (idx % 4 == 0) 1.0 else 0.0
        val i1 = H180[idx] + id; val i2 = (id - H180[idx])
        i1 / 2.0 + cos(a) * (i2 / 2.0) + (H90[idx] - i1 / 2.0) * sin(a)
    })





    /**
     * Parses a CSS filter list such as "sepia(0.5) blur(2px)". Consecutive colour filters are
     * folded into one matrix step; blur flushes the pending matrix first.
     */
    fun css(s: String, m: M): List<AgsvFxMay.Buoc> {
        // An empty string yields no steps; this is how cssOp lambdas switch themselves off for a
        // frame.
        if (s.isEmpty()) return emptyList()
        val o = ArrayList<AgsvFxMay.Buoc>()
        // cur holds the pending colour matrix. them composes each new filter after it, and xa
        // emits it as one step and resets. "sepia(.6) contrast(1.15) brightness(.95)" therefore
        // becomes a single matrix step.
        var cur: Mat? = null
        fun them(x: Mat) {
            cur = (cur ?: Mat()).sau(x)
        }
        fun xa() {
            cur?.let { o.add(it.buoc()) }
            cur = null
        }
        for (mt in reCss.findAll(s)) {
            val f = mt.groupValues[1]
            // Only digits, '.' and '-' survive, so "1.2px", "90deg" and ".5" parse as 1.2, 90 and
            // 0.5. A missing or malformed number becomes 0, so "saturate()" desaturates fully.
            val v = mt.groupValues[2].filter { it in "0123456789.-" }.toDoubleOrNull() ?: 0.0
            when (f) {
                "saturate" -> them(matSat(max(0.0, v)))
                "invert" -> {
                    // Each channel becomes c·(1 − 2a) + a: a = 1 gives 1 − c, and a = 0.5 flattens
                    // everything to 0.5.
                    val a = cl(v)
                    them(
                        matHang(
                            listOf(1 - 2 * a, 0.0, 0.0),
                            listOf(0.0, 1 - 2 * a, 0.0),
                            listOf(0.0, 0.0, 1 - 2 * a),
                            listOf(a, a, a)
                        )
                    )
                }
                "grayscale" -> {
                    // Blends the identity toward rows of luma weights by a: a = 1 gives full grey,
                    // a = 0 changes nothing.
                    val a = cl(v)
                    val l = listOf(0.2126, 0.7152, 0.0722)
                    them(
                        matHang(
                            listOf(1 - a + l[0] * a, l[1] * a, l[2] * a),
                            listOf(l[0] * a, 1 - a + l[1] * a, l[2] * a),
                            listOf(l[0] * a, l[1] * a, 1 - a + l[2] * a)
                        )
                    )
                }
                "contrast" -> {
                    // Scales around 0.5 as c·v + (1 − v)/2. With v = 1.2, 0.75 maps to 0.9 − 0.1 =
                    // 0.8.
                    val b = (1 - v) * 0.5
                    them(
                        matHang(
                            listOf(v, 0.0, 0.0),
                            listOf(0.0, v, 0.0),
                            listOf(0.0, 0.0, v),
                            listOf(b, b, b)
                        )
                    )
                }
                "blur" -> {
                    // Pending colour filters are emitted before the blur, so filters on either
                    // side of a blur keep their order.
                    xa()
                    // max(0.01, v) keeps the radius positive; blur(0) becomes 0.01.
                    o.addAll(AgsvFxMay.blur(max(0.01, v)))
                }
                "sepia" -> {
                    // Mixes the identity with the sepia weights by a, clamped to [0,1].
                    val a = cl(v)
                    them(
                        matHang(
                            listOf(1 - a + 0.393 * a, 0.769 * a, 0.189 * a),
                            listOf(0.349 * a, 1 - a + 0.686 * a, 0.168 * a),
                            listOf(0.272 * a, 0.534 * a, 1 - a + 0.131 * a)
                        )
                    )
                }
                "hue-rotate" -> them(matHue(PI * v / 180))
                "brightness" -> {
                    // Scales all channels by v with no bias; brightness(1) is the identity.
                    them(
                        matHang(
                            listOf(v, 0.0, 0.0),
                            listOf(0.0, v, 0.0),
                            listOf(0.0, 0.0, v)
                        )
                    )
                }
            }
        }
        // Emits whatever matrix is still pending. Names with no branch above, such as opacity,
        // were skipped and produced no step.
        xa()
        return o
    }

    /**
     * The fixed string is reparsed on every frame call.
     */
    fun cssOp(s: String): Op = Op { m -> css(s, m) }

    /**
     * The string is rebuilt per frame from t, k and M, e.g. a brightness driven by pk, so it can
     * also be empty.
     */
    fun cssOp(f: (Double, Double, M) -> String): Op = Op { m -> css(f(m.t, m.k, m), m) }

    /**
     * Warp shader on centred coordinates u and vv, normalised by R = min(W, H)/2. Each mode
     * rewrites them, then q maps back to pixels for S. Mode 0 is a fisheye with a as the exponent,
     * and points past r = 0.96 go far outside the frame. Mode 1 scales by 1 − a + 0.7·a·(0.6u² +
     * vv²); at the centre with a = 0.22, kk = 0.78, a 1.28× magnification. Modes 2–9 animate with
     * t and scale with k: bulge, pinch, ripple, sideways wave, swirl, noise wobble, jelly and fine
     * ripple.
     */
    private const val VS = """
uniform float uMode, uA, t, k;
float hh(float a, float b){ return fract(sin(a*127.1+b*311.7)*43758.5453); }
float nzz(float t2, float s){ float i=floor(t2); float f=t2-i; float u=f*f*(3.0-2.0*f); return mix(hh(i,s),hh(i+1.0,s),u)*2.0-1.0; }
void main(){
  float W = uSize.x; float H = uSize.y; float mode = uMode; float a = uA;
  float R = min(W,H)/2.0; vec2 d = D();
  float u = (d.x - W/2.0)/R; float vv = (H/2.0 - d.y)/R; float ok = 1.0;
  float r = length(vec2(u,vv));
  if (mode < 0.5) { if (r > 0.96) { ok = 0.0; } else { float kk = pow(r/0.96, a)*0.96/max(r,0.000001)*1.04; u*=kk; vv*=kk; } }
  else if (mode < 1.5) { float r2 = u*u*0.6+vv*vv; float kk = 1.0-a+a*r2*0.7; u*=kk; vv*=kk; }
  else if (mode < 2.5) { if (r < 1.0) { float s = pow(max(r,0.000001), 0.5*k*(0.6+0.4*sin(t*3.0))); u*=s; vv*=s; } }
  else if (mode < 3.5) { if (r > 0.000001 && r < 1.0) { float tr = 1.0-abs(fract(t/2.0)*2.0-1.0); float s = pow(r, -0.4*k*tr); u*=s; vv*=s; } }
  else if (mode < 4.5) { float rr = max(r,0.000001); float dd = sin(rr*18.0-t*6.0)*0.025*k/(1.0+rr*2.0); u += u/rr*dd; vv += vv/rr*dd; }
  else if (mode < 5.5) { u += sin(vv*6.0+t*3.0)*0.05*k; }
  else if (mode < 6.5) { float an = atan(vv,u) + max(0.0,1.2-r)*2.2*k*sin(t*1.5); u = cos(an)*r; vv = sin(an)*r; }
  else if (mode < 7.5) { float u0 = u; u += nzz(vv*6.0+t*4.0,2.0)*0.02*k; vv += nzz(u0*5.0-t*3.0,5.0)*0.02*k; }
  else if (mode < 8.5) { float u0 = u; u *= 1.0+sin(t*6.0+vv*2.0)*0.06*k; vv *= 1.0+cos(t*6.0+u0*2.0)*0.06*k; }
  else { u += sin(vv*30.0+t*8.0)*0.015*k; }
  vec2 q = ok < 0.5 ? vec2(-100000.0) : vec2(u*R + W/2.0, H/2.0 - vv*R);
  gl_FragColor = S(q);
}
"""

    /** 10 warp distortions; mode picks one, a is the strength. */
    fun warp(mode: Double, a: Double = 0.0): Op = Op { m ->
        listOf(AgsvFxMay.Buoc(VS) { g ->
            g.setFloatUniform("uMode", mode.toFloat()); g.setFloatUniform("uA", a.toFloat())
            // Uniforms are refreshed per frame from M, so the animated modes read the current time
            // and strength.
            g.setFloatUniform("t", m.t.toFloat()); g.setFloatUniform("k", m.k.toFloat())
        })
    }

    /** 4 tone maps picked by mode; A and Bb are the two ends of the duotone ramp. */
    fun tone(mode: Double, A: DoubleArray = doubleArrayOf(0.0, 0.0, 0.0), Bb: DoubleArray = doubleArrayOf(1.0, 1.0, 1.0)): Op {
        // Tone shader on luma y (77/150/29 over 256). Mode 0 mixes uA3→uB3 by y. Mode 1 walks a
        // six-colour palette in five luma bands: y = 0.5 gives p = 2.5, i = 2, f = 0.5, halfway
        // between P2 and P3. Mode 2 rounds each channel to four levels. Mode 3 thresholds at
        // 120/255 to off-white or near-black.
        val fs = """
uniform float uMode; uniform vec3 uA3, uB3;
void main(){ vec4 s = texture2D(uTex, v); float y = dot(s.rgb, vec3(77.0,150.0,29.0)/256.0); vec3 c = vec3(0.0); float mode = uMode;
  if (mode < 0.5) { c = mix(uA3, uB3, y); }
  else if (mode < 1.5) {
    vec3 P0=vec3(0.0,0.0,30.0)/255.0, P1=vec3(40.0,0.0,140.0)/255.0, P2=vec3(150.0,0.0,160.0)/255.0, P3=vec3(235.0,40.0,40.0)/255.0, P4=vec3(255.0,170.0,0.0)/255.0, P5=vec3(255.0,255.0,210.0)/255.0;
    float p = y*5.0; float i = min(4.0, floor(p)); float f = p - i;
    if (i < 0.5) { c = mix(P0,P1,f); } else if (i < 1.5) { c = mix(P1,P2,f); } else if (i < 2.5) { c = mix(P2,P3,f); } else if (i < 3.5) { c = mix(P3,P4,f); } else { c = mix(P4,P5,f); }
  }
  else if (mode < 2.5) { c = floor(s.rgb*3.0+0.5)/3.0; }
  else { c = y > 120.0/255.0 ? vec3(250.0,250.0,245.0)/255.0 : vec3(15.0,15.0,20.0)/255.0; }
  gl_FragColor = vec4(c, s.a); }
"""
        // The step ignores M; the tone map does not change over time.
        return Op { _ ->
            listOf(AgsvFxMay.Buoc(fs) { g ->
                g.setFloatUniform("uMode", mode.toFloat())
                g.setFloatsUniform("uA3", floatArrayOf(A[0].toFloat(), A[1].toFloat(), A[2].toFloat()))
                g.setFloatsUniform("uB3", floatArrayOf(Bb[0].toFloat(), Bb[1].toFloat(), Bb[2].toFloat()))
            })
        }
    }

    /** 4 Sobel edge styles, kind 0..3; g0 is the edge gain. */
    fun edge(kind: Double, g0: Double): Op {
        // k enters e directly, so at k = 0 every edge vanishes. With g0 = 3.2, a gradient of 100
        // luma gives e = 100·3.2·0.25·k = 80·k.
        val fs = """
uniform float uKind, uG, k, t;
float Y(vec2 p){ return dot(S(p).rgb, vec3(77.0,150.0,29.0)/256.0)*255.0; }
void main(){ vec2 d = D(); float W = uSize.x; float H = uSize.y; float kind = uKind; float g = uG;
  float a0=Y(d+vec2(-1.0,1.0)), a1=Y(d+vec2(0.0,1.0)), a2=Y(d+vec2(1.0,1.0));
  float b0=Y(d+vec2(-1.0,0.0)), b1=Y(d), b2=Y(d+vec2(1.0,0.0));
  float c0=Y(d+vec2(-1.0,-1.0)), c1=Y(d+vec2(0.0,-1.0)), c2=Y(d+vec2(1.0,-1.0));
  float gx = a2+2.0*b2+c2-a0-2.0*b0-c0; float gy = c0+2.0*c1+c2-a0-2.0*a1-a2;
  float e = min(255.0, length(vec2(gx,gy))*g*0.25*k); float lum = b1;
  vec3 o = vec3(0.0);
  if (kind < 0.5) { o = vec3((255.0-e)/255.0); }
  else if (kind < 1.5) { float vv = (40.0+e*0.85)/255.0; o = vec3(vv, vv+10.0/255.0, vv); }
  else if (kind < 2.5) { float q = e/255.0; float hu = fract(d.x/W*0.6 + (1.0-d.y/H)*0.3 + t*0.2)*6.0; float f = fract(hu); float ii = floor(hu);
    vec3 r3 = ii<0.5 ? vec3(1.0,f,0.0) : ii<1.5 ? vec3(1.0-f,1.0,0.0) : ii<2.5 ? vec3(0.0,1.0,f) : ii<3.5 ? vec3(0.0,1.0-f,1.0) : ii<4.5 ? vec3(f,0.0,1.0) : vec3(1.0,0.0,1.0-f); o = r3*q; }
  else { float vv = lum > 150.0 ? 255.0 : (lum > 80.0 ? 150.0 : 30.0); float k2 = e > 90.0 ? 0.0 : 1.0; o = vec3(vv*k2, vv*k2, vv*k2*0.95)/255.0; }
  gl_FragColor = vec4(o, 1.0); }
"""
        // uKind, uG, k and t are uploaded every frame; t only matters for the moving hue of kind
        // 2.
        return Op { m ->
            listOf(AgsvFxMay.Buoc(fs) { g ->
                g.setFloatUniform("uKind", kind.toFloat()); g.setFloatUniform("uG", g0.toFloat())
                g.setFloatUniform("k", m.k.toFloat()); g.setFloatUniform("t", m.t.toFloat())
            })
        }
    }

    /** Halftone dot grid; dots grow as the sampled colour darkens. o is the cell size in percent of m.r. */
    fun half(o: Double, giay: String = "#f3ecdc", muc: String = "#1d2440", mau: Boolean = false): Op {
        // Dot size scales with darkness. With cs = 12.96 px (1.8% of 720), a luma of 0.5 gives a
        // radius of 12.96·0.72·0.707 ≈ 6.6 px.
        val fs = """
uniform float uCs, uMau; uniform vec3 uGiay, uMuc;
void main(){ vec2 d = D(); float H = uSize.y; float cs = uCs; float yt = H - d.y; float j0 = floor(yt/cs);
  vec3 outc = uGiay; float done = 0.0;
  for (int dj = -1; dj <= 1; dj++) { for (int di = -1; di <= 1; di++) {
    float j = j0 + float(dj); float xo = mod(j, 2.0)*cs/2.0; float i = floor((d.x - xo)/cs) + float(di);
    vec2 c = vec2((i+0.5)*cs + xo, H - (j+0.5)*cs);
    vec3 sm = S(c).rgb;
    float lum = dot(sm, vec3(77.0,150.0,29.0)/256.0);
    float r = cs*0.72*sqrt(max(0.0, 1.0-lum));
    if (r >= 0.4 && done < 0.5 && length(d - c) < r) { outc = uMau > 0.5 ? sm : uMuc; done = 1.0; }
  } }
  gl_FragColor = vec4(outc, 1.0); }
"""
        // The cell size is o percent of the short side, at least 3 px: o = 2 on a 720 px side
        // gives 14.4 px.
        return Op { m ->
            val cs = max(3.0, m.r * o / 100)
            // Paper and ink colours are uploaded unlinearised through raw.
            val gg = raw(rgba(giay)); val u = raw(rgba(muc))
            listOf(AgsvFxMay.Buoc(fs) { g ->
                g.setFloatUniform("uCs", cs.toFloat()); g.setFloatUniform("uMau", if (mau) 1f else 0f)
                g.setFloatsUniform("uGiay", gg)
                g.setFloatsUniform("uMuc", u)
            })
        }
    }



    /** Scanline: vạch màu [col] cách nhau [gap] (% của m.r, tối thiểu 2), độ mạnh [a]*k; [band] > 0 thêm dải sáng chạy dọc. */
    fun scan(a: Double, gap: Double, band: Double = 0.0, col: String = "0,0,0"): Op {
        // gap is a percent of m.r with a 2 px floor, so gap 1.0 on 720 puts lines every 7.2 px,
        // with the first half of each period tinted by col at a·k. A band > 0 sweeps a soft white
        // band 0.24·H tall from 0.2·H past one edge to 0.2·H past the other, band times per
        // second.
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
        // Strength v comes from a(t, k), and nothing is emitted when v ≤ 0. Blocks are max(1,
        // m.r/360) px, 2 px on a 720 side, and uF = floor(t·fps) reseeds the pattern fps times a
        // second.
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
        // Cam goes into uQ as (z, x, y, r). The output depends only on uSrc0, not on uTex, so the
        // result of earlier ops in the same chain does not show through; entries that use cam
        // place it first.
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
        // Layer i gets f(i/n, t, k), so for n = 3 the lambda sees 1/3, 2/3 and 1; a null return
        // skips the layer. Each layer reads uSrc through tam and blends over the running result in
        // md's mode, with alpha v.a, or 1/(i + 1) when that is null.
        for (i in 1..n) { val v = f(i.toDouble() / n, m.t, m.k) ?: continue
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
        // The list always starts with //SRC, even when every layer was skipped.
        o
    }
    /** Lệch kênh màu: đỏ lấy ở d−Δ, lục ở d, lam ở d+Δ; [f](t,k) = (dx, dy) theo tỉ lệ khung. Cả hai bằng 0 → bỏ qua. */
    fun rgb(f: (Double, Double) -> Pair<Double, Double>): Op = Op { m ->
        val (dx, dy) = f(m.t, m.k)
        // dx and dy are fractions of the width and height. uL = (w·dx, −h·dy), so dx = 0.008 on a
        // 1280-wide frame takes red 10.24 px to one side of green and blue 10.24 px to the other.
        if (dx == 0.0 && dy == 0.0) emptyList() else listOf(Buoc("""uniform vec2 uL;
void main() { vec2 d = D(); vec4 a = O(d - uL); vec4 b = O(d); vec4 c = O(d + uL); gl_FragColor = vec4(a.r, b.g, c.b, 1.0 + a.a + b.a + c.a); }""",
            setUni = { g -> g.setFloatsUniform("uL", floatArrayOf((m.w * dx).toFloat(), (-dy * m.h).toFloat())) }))
    }
    /** Pixelate: cỡ ô [f](t,k) theo % của m.r (≤ 0 bỏ qua, tối thiểu 1), lấy mẫu song tuyến tại tâm ô. */
    fun pix(f: (Double, Double) -> Double): Op = Op { m ->
        val p = f(m.t, m.k)
        // Cell size is max(1, m.r·p/100): p = 4.5 on a 720 short side gives 32.4 px.
        if (p <= 0) emptyList() else listOf(Buoc("""uniform float uCs;
void main() { vec2 d = D(); float cs = uCs; vec2 c = (floor((d - cs*0.5)/cs) + 0.5)*cs + cs*0.5; vec2 q = c - 0.5; vec2 f = fract(q); vec2 b0 = floor(q) + 0.5; gl_FragColor = mix(mix(O(b0), O(b0 + vec2(1.0, 0.0)), f.x), mix(O(b0 + vec2(0.0, 1.0)), O(b0 + vec2(1.0)), f.x), f.y); }""",
            setUni = { g -> g.setFloatUniform("uCs", max(1.0, m.r * p / 100).toFloat()) }))
    }
    /** Slice glitch: [n] dải ngang dịch ngang theo độ mạnh [f](t,k); có [cols] thì khoảng 35% dải được phủ màu. */
    fun slice(f: (Double, Double) -> Double, n: Int = 8, cols: List<String>? = null): Op = Op { m ->
        val a = f(m.t, m.k)
        if (a <= 0) emptyList() else {
            val sd = floor(m.t * 12)       // seed đổi 12 lần mỗi giây
            val o = arrayListOf(Buoc("//SRC"))    // cảnh gốc
            for (i in 0 until n) {
                // Each band's top is at h·height, and its height is 2–14% of the frame, capped so
                // it ends at the bottom. The shift is up to ±0.15·a·width: a = 1 on a 1280-wide
                // frame gives up to ±192 px.
                val y = h(sd, i.toDouble()) * m.h; val bh = min(m.h - y, (0.02 + h(sd, i + 50.0) * 0.12) * m.h); val dx = (h(sd, i + 99.0) - 0.5) * 0.3 * a * m.w
                // Bands thinner than one pixel, which happens when the top falls at the bottom
                // edge, are skipped.
                if (bh < 1.0) continue
                val y0 = m.h - y - bh      // đổi trục y sang gốc dưới (GL)
                // A band is tinted only when cols is given and its hash is below 0.35; the colour
                // cycles through cols by band index.
                val coMau = cols != null && h(sd, i + 7.0) < 0.35
                val c = if (coMau) rgba(cols!![i % cols.size]) else doubleArrayOf(0.0, 0.0, 0.0, 0.0)
                // Each band is its own step over the running texture, so overlapping bands stack
                // in index order.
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
        // a falls back to k when no strength function is given. Values of 0 or below emit nothing,
        // and values above 1 are capped to 1 before uA.
        return Op { m -> val a = if (f != null) f(m.t, m.k, m) else m.k
            if (a <= 0) emptyList() else listOf(bCol(rgba(col(m.t, m)), md, min(1.0, a)))
        }
    }
    /** Tiện: màu cố định. */
    fun fill(col: String, f: ((Double, Double, M) -> Double)? = null, md: String? = null): Op =
        fill({ _, _ -> col }, f, md)
    /** Vignette: phủ radial màu [col] từ tâm khung, bán kính trong R*[r0] đến R = nửa đường chéo, độ mạnh [a](t,k). */
    fun vig(a: (Double, Double) -> Double, col: String = "0,0,0", r0: Double = 0.45): Op = Op { m ->
        val v = a(m.t, m.k); val c = rgbStr(col); val R = hypot(m.w.toDouble(), m.h.toDouble()) / 2
        // R is half the diagonal, the distance from centre to corner, so the ramp reaches strength
        // cl(v) exactly at the corners. For 1280×720, R ≈ 734 px and r0 = 0.45 starts the ramp at
        // about 330 px. Both ends share the colour, and only alpha changes.
        listOf(bRad(m.w / 2.0, m.h / 2.0, R * r0, R, c, 0.0, c, cl(v), null, 1.0))
    }




    /**
     * The strength is constant a·k.
     */
    fun vig(a: Double = 0.7, col: String = "0,0,0", r0: Double = 0.45): Op {
        return vig({ _, k -> a * k }, col, r0)
    }

    fun mirror(x: Boolean, y: Boolean): Op {
        // The step ignores M; x and y become the 0/1 flags in uXY.
        return Op { _ ->
            listOf(AgsvFxMay.Buoc("uniform vec2 uXY;\nvoid main() { vec2 q = D(); if (uXY.y > 0.5 && q.y < uSize.y*0.5) q.y = uSize.y - q.y; if (uXY.x > 0.5 && q.x > uSize.x*0.5) q.x = uSize.x - q.x; gl_FragColor = S(q); }") { g ->
                g.setFloatsUniform("uXY", floatArrayOf(if (x) 1f else 0f, if (y) 1f else 0f))
            })
        }
    }

    /**
     * Places the source nx × ny times with a gap g = m.r·gap/100 around and between cells. For 2×2
     * with gap 0.8 on 1280×720: g = 5.76 px, cw = (1280 − 17.28)/2 = 631.36 and ch = (720 −
     * 17.28)/2 = 351.36.
     */
    fun grid(nx: Int, ny: Int, gap: Double = 0.0, per: ((Int, Double, Double) -> Cell?)? = null): Op {
        return Op { m ->
            val g = m.r * gap / 100
            val cw = (m.w - (nx + 1) * g) / nx
            val ch = (m.h - (ny + 1) * g) / ny
            // Scale that makes the whole source cover one cell, and the centred crop it leaves
            val k = max(cw / m.w, ch / m.h)
            // sw × sh is the source region that fills one cell at scale k, and cx, cy centre it.
            // In the 2×2 example k = max(0.4933, 0.4880) = 0.4933, so the crop is 1280 × 712.3 and
            // cy ≈ 3.8.
            val sw = cw / k
            val sh = ch / k
            val cx = (m.w - sw) / 2
            val cy = (m.h - sh) / 2
            // The frame is first filled opaque black, so gaps and skipped cells show black; //SRC
            // comes before the fill.
            val o = arrayListOf(AgsvFxMay.Buoc("//SRC"), bCol(doubleArrayOf(0.0, 0.0, 0.0, 1.0), null, 1.0))
            for (j in 0 until ny) {
                for (i in 0 until nx) {
                    // The cell index runs row by row from j = 0. A null from per skips the cell.
                    val v = if (per == null) Cell() else per(j * nx + i, m.t, m.k) ?: continue
                    val mt = matCss(v.f)
                    val x0 = i * (cw + g) + g
                    // Turns row j's offset from the top into a bottom-origin y for the shader
                    // rect.
                    val y0 = m.h - (j * (ch + g) + g) - ch
                    o.add(AgsvFxMay.Buoc("uniform sampler2D uSrc; uniform vec4 uDst; uniform vec4 uCrop; uniform float uLat, uAa; uniform mat3 uM; uniform vec3 uB;\nvoid main() { vec2 d = D(); vec4 o = texture2D(uTex, v);\n { vec2 l = d - uDst.xy; if (uLat > 0.5) l.x = uDst.z - l.x; vec2 p = (l + uCrop.xy)/uCrop.z; if (p.x >= uCrop.x && p.y >= uCrop.y && p.x <= uSize.x - uCrop.x && p.y <= uSize.y - uCrop.y) { vec4 c = texture2D(uSrc, p/uSize); c = vec4(uM*c.rgb + uB, c.a)*uAa; o = c + o*(1.0 - c.a); } }\n gl_FragColor = o; }") { gp ->
                        gp.setFloatsUniform("uDst", floatArrayOf(x0.toFloat(), y0.toFloat(), cw.toFloat(), ch.toFloat()))
                        // Every cell uses the same crop and scale, so every cell shows the same
                        // framing of the source.
                        gp.setFloatsUniform("uCrop", floatArrayOf(cx.toFloat(), cy.toFloat(), k.toFloat(), 0f))
                        gp.setFloatUniform("uLat", if (v.lat) 1f else 0f)
                        // uAa multiplies the premultiplied cell colour, fading the whole cell.
                        gp.setFloatUniform("uAa", v.a.toFloat())
                        // Transposed into column-major order for the GL mat3
                        gp.setFloatsUniform("uM", FloatArray(9) { mt.m[it % 3 * 3 + it / 3].toFloat() })
                        gp.setFloatsUniform("uB", FloatArray(3) { mt.b[it].toFloat() })
                    })
                }
            }
            o
        }
    }

    // Chains CSS filter functions (saturate, grayscale, contrast, hue-rotate, brightness) into one colour matrix
    private fun matCss(s: String): Mat {
        // Starts from the identity. Unlike css there are no blur, invert or sepia branches:
        // unmatched names contribute the identity, and the whole string becomes one matrix
        // uploaded per cell.
        var cur = Mat()
        for (mt in reCss.findAll(s)) {
            val f = mt.groupValues[1]
            val v = mt.groupValues[2].filter { it in "0123456789.-" }.toDoubleOrNull() ?: 0.0
            val mat = when (f) {
                "saturate" -> matSat(max(0.0, v))
                "grayscale" -> {
                    val a = cl(v)
                    val l = listOf(0.2126, 0.7152, 0.0722)
                    matHang(
                        listOf(1 - a + l[0] * a, l[1] * a, l[2] * a),
                        listOf(l[0] * a, 1 - a + l[1] * a, l[2] * a),
                        listOf(l[0] * a, l[1] * a, 1 - a + l[2] * a)
                    )
                }
                "contrast" -> {
                    val b = (1 - v) * 0.5
                    matHang(
                        listOf(v, 0.0, 0.0),
                        listOf(0.0, v, 0.0),
                        listOf(0.0, 0.0, v),
                        listOf(b, b, b)
                    )
                }
                "hue-rotate" -> matHue(v * PI / 180)
                "brightness" -> matHang(
                    listOf(v, 0.0, 0.0),
                    listOf(0.0, v, 0.0),
                    listOf(0.0, 0.0, v)
                )
                else -> Mat()
            }
            // Applies the composed matrix first, then the new one, matching the left-to-right
            // order of the string.
            cur = cur.sau(mat)
        }
        return cur
    }

    fun flute(n: Int = 14, z: Double = 2.2): Op {
        // Of M only k is used; n sets the strip count and z the magnification.
        return Op { m ->
            listOf(AgsvFxMay.Buoc("uniform float uN, uZ, k;\nfloat lin1(float c) { return c <= 0.04045 ? c/12.92 : pow((c+0.055)/1.055, 2.4); }\nvoid main() { vec2 d = D(); float sw = uSize.x/uN; float i = floor(d.x/sw); float x0 = i*sw; float mn = max(0.0, x0 - sw*(uZ-1.0)/2.0); float sx = (d.x - x0 + mn)*uZ; vec4 o = (sx >= mn && sx <= mn + sw*uZ) ? S(vec2(sx, d.y)) : vec4(0.0, 0.0, 0.0, 1.0);\n float u = (d.x - x0)/sw; vec4 c = u < 0.35 ? vec4(1.0, 1.0, 1.0, 0.22*k*(1.0 - u/0.35)) : vec4(vec3(1.0 - (u-0.35)/0.65), 0.18*k*(u-0.35)/0.65);\n vec3 cl = vec3(lin1(c.r), lin1(c.g), lin1(c.b)); gl_FragColor = vec4(cl*c.a + o.rgb*(1.0 - c.a), 1.0); }") { g ->
                g.setFloatUniform("uN", n.toFloat())
                g.setFloatUniform("uZ", z.toFloat())
                g.setFloatUniform("k", m.k.toFloat())
            })
        }
    }

    // Draws into a bitmap whose longer side is at most 720 px, in frame coordinates
    private fun ve(m: M, draw: (Canvas) -> Unit): Bitmap {
        // Frames longer than 720 px on their long side are scaled down, never up: 1920×1080 gives
        // s = 0.375 and a 720×405 bitmap. The canvas is pre-scaled, so drawing code keeps using
        // frame coordinates.
        val s = min(1.0, 720 / max(m.w, m.h))
        // max(1, …) keeps both bitmap sides at least one pixel.
        val bw = max(1, (m.w * s).toInt())
        val bh = max(1, (m.h * s).toInt())
        val bm = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val c = Canvas(bm)
        c.scale(s.toFloat(), s.toFloat())
        draw(c)
        return bm
    }

    private fun ovOp(md: String, draw: (Canvas, M) -> Unit): Op {
        // A new bitmap is drawn every time the op runs, blended at full strength in mode md.
        return Op { m ->
            listOf(bOv(ve(m) { draw(it, m) }, md, 1.0))
        }
    }

    private fun bong(blur: Double): Float {
        // Converts a blur extent into the radius passed to setShadowLayer, floored at 0.01 so zero
        // or tiny inputs still give a positive radius. Example: 14.4 gives (7.2 − 0.5)/0.57735 ≈
        // 11.6.
        return max(0.01, (blur / 2 - 0.5) / 0.57735).toFloat()
    }

    private fun paint(col: String, a: Double = 1.0): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb(col, a) }
    }

    // Draws one particle shape of size s centred on the canvas origin
    private fun shape(c: Canvas, sh: String, s: Double, col: String, al: Double, base: Paint) {
        // A copy of base keeps its xfermode and shadow layer, and only the colour is replaced by
        // col at alpha al.
        val p = Paint(base).apply { color = argb(col, al) }
        val sf = s.toFloat()
        when (sh) {
            "bubble" -> {
                // A ring stroked at 5% of the size, plus a small disc at 80% alpha up and to the
                // left as a highlight.
                p.style = Paint.Style.STROKE
                p.strokeWidth = 0.05f * sf
                c.drawOval(RectF(-sf / 2, -sf / 2, sf / 2, sf / 2), p)
                val q = Paint(base).apply { color = argb(col, 0.8 * al) }
                c.drawOval(
                    RectF(
                        (-s * 0.17 - s * 0.09).toFloat(), (-s * 0.17 - s * 0.09).toFloat(),
                        (-s * 0.17 + s * 0.09).toFloat(), (-s * 0.17 + 0.09 * s).toFloat()
                    ), q
                )
            }
            "dot" -> c.drawOval(RectF(-sf / 2, -sf / 2, sf / 2, sf / 2), p)
            "drop" -> {
                p.style = Paint.Style.STROKE
                p.strokeWidth = max(1.0, 0.12 * s).toFloat()
                c.drawLine(0f, (-s * 3).toFloat(), 0f, (s * 3).toFloat(), p)
            }
            "rect" -> c.drawRect(-sf / 2, -sf / 4, sf / 2, sf / 4, p)
            "soft" -> soft(c, s, col, al, base)
            "star", "star5" -> {
                // "star" has 8 points (4 spikes) with inner radius 0.1·s. "star5" has 10 points (5
                // spikes) with inner radius 0.2·s and is turned −90° so one spike points toward
                // negative y.
                val n = if (sh == "star") 8 else 10
                val path = Path()
                for (j in 0 until n) {
                    val r = if (j % 2 == 1) {
                        if (sh != "star") s * 0.2 else 0.1 * s
                    } else {
                        0.5 * s
                    }
                    val a = j * 2 * PI / n - (if (sh == "star5") PI / 2 else 0.0)
                    if (j == 0) {
                        path.moveTo((cos(a) * r).toFloat(), (sin(a) * r).toFloat())
                    } else {
                        path.lineTo((cos(a) * r).toFloat(), (sin(a) * r).toFloat())
                    }
                }
                path.close()
                c.drawPath(path, p)
            }
            "bokeh" -> {
                // Bokeh is a translucent disc at 0.45·al with a brighter rim stroked at 0.72·al,
                // capped at 1.
                p.color = argb(col, 0.45 * al)
                c.drawOval(RectF(-sf / 2, -sf / 2, sf / 2, sf / 2), p)
                p.color = argb(col, min(1.0, 0.72 * al))
                p.style = Paint.Style.STROKE
                p.strokeWidth = 0.06f * sf
                c.drawOval(RectF(-sf / 2, -sf / 2, sf / 2, sf / 2), p)
            }
            "flake" -> {
                // Flakes under 8 px are drawn as a soft disc 1.4 times larger instead of the
                // six-arm path.
                if (s < 8.0) {
                    soft(c, s * 1.4, col, al, base)
                    return
                }
                p.style = Paint.Style.STROKE
                p.strokeWidth = 0.08f * sf
                val path = Path()
                // Six arms at 60° steps, each with a small chevron that starts at 55% of the arm
                // and peaks at 70%.
                for (j in 0 until 6) {
                    val a = j * 2 * PI / 6
                    val x = cos(a) * s / 2
                    val y = sin(a) * s / 2
                    path.moveTo(0f, 0f)
                    path.lineTo(x.toFloat(), y.toFloat())
                    path.moveTo((x * 0.55 + y * 0.15).toFloat(), (y * 0.55 - x * 0.15).toFloat())
                    path.lineTo((x * 0.7).toFloat(), (y * 0.7).toFloat())
                    path.lineTo((x * 0.55 - y * 0.15).toFloat(), (y * 0.55 + 0.15 * x).toFloat())
                }
                c.drawPath(path, p)
            }
            "heart" -> {
                // Two cubic curves run from the bottom tip at 0.38·s up through the lobes to the
                // notch at −0.3·s and back.
                val path = Path()
                path.moveTo(0f, (s * 0.38).toFloat())
                path.cubicTo(
                    (-s * 0.95).toFloat(), (-s * 0.2).toFloat(), (-s * 0.38).toFloat(), (-s * 0.85).toFloat(),
                    0f, (-s * 0.3).toFloat()
                )
                path.cubicTo(
                    (s * 0.38).toFloat(), (-s * 0.85).toFloat(), (s * 0.95).toFloat(), (-s * 0.2).toFloat(),
                    0f, (s * 0.38).toFloat()
                )
                c.drawPath(path, p)
            }
            "petal" -> c.drawOval(RectF(-sf / 2, -sf / 4, sf / 2, sf / 4), p)
        }
    }

    // Radial gradient from the colour to transparent white
    private fun soft(c: Canvas, s: Double, col: String, al: Double, base: Paint) {
        // Draws nothing when s/2 ≤ 0.
        val k = rgba(col)
        if (s / 2 <= 0.0) {
            return
        }
        val p = Paint(base)
        // The colour fades to transparent white at the edge, so it never darkens what lies
        // beneath.
        p.shader = RadialGradient(
            0f, 0f, (s / 2).toFloat(),
            intArrayOf(argb(k, al), argb(doubleArrayOf(1.0, 1.0, 1.0, 0.0))),
            null, Shader.TileMode.CLAMP
        )
        // Removes any glow shadow inherited from base, since the gradient is already soft.
        p.clearShadowLayer()
        c.drawCircle(0f, 0f, (s / 2).toFloat(), p)
    }

    fun parts(o: P): Op {
        return Op { m ->
            val n = (o.n * m.k).roundToInt()
            if (n <= 0) {
                return@Op emptyList()
            }
            listOf(bOv(ve(m) { c -> particleDraw(n, o, m, c) }, o.mode, 1.0))
        }
    }



    // ============ PARTICLES ============

    private fun particleDraw(n: Int, o: P, m: M, c: Canvas) {
        // base sets the xfermode for the whole layer: "lighter" adds and "screen" screens each
        // particle into the bitmap, while other modes draw source-over. parts then blends the
        // bitmap onto the frame with the same mode name.
        val base = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            when (o.mode) {
                "lighter" -> xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
                "screen" -> xfermode = PorterDuffXfermode(PorterDuff.Mode.SCREEN)
            }
        }
        for (i in 0 until n) {
            val fi = i.toDouble()
            // Squaring the hash skews sizes toward sz[0]: a hash of 0.5 lands a quarter of the way
            // to sz[1]. Size is in percent of m.r.
            val s = L(o.sz[0], o.sz[1], h(fi, o.seed + 1).let { it * it }) * m.r / 100.0
            // The speed factor lies in [0.45, 1) and uses the same hash as the size, so larger
            // particles move faster.
            val sp = 0.55 * h(fi, o.seed + 1) + 0.45
            // Position wraps with fr over a range padded by 2·s on each side, so a particle leaves
            // the frame completely before it reappears at the opposite edge.
            val y = fr(h(fi, o.seed + 2) + m.t * o.vy * sp) * (m.h + 4 * s) - 2 * s
            // x adds a sine sway of amplitude sw at frequency sf, scaled by the particle's speed,
            // with a hash-chosen phase.
            val x = fr(h(fi, o.seed + 3) + m.t * o.vx * sp +
                    o.sw * sin(m.t * o.sf * 2 * PI * sp + h(fi, o.seed + 4) * 2 * PI)) *
                    (m.w + 4 * s) - 2 * s
            // With nhay > 0, alpha oscillates between a·(1 − nhay) and a at a hash-chosen rate of
            // 4–10 rad/s.
            var al = o.a * (if (o.nhay > 0) 1 - o.nhay + o.nhay * (0.5 + 0.5 * sin(m.t * (4 + h(fi, 7.0) * 6) + fi)) else 1.0)
            if (o.mo > 0) al *= cl(y / m.h * 1.4) // hiện dần theo chiều rơi
            // Near-invisible particles are skipped.
            if (al <= 0.01) continue
            // A first colour of "hue" gives each particle its own hash-chosen hue; otherwise
            // colours cycle through col by index.
            val cc = if (o.col.firstOrNull() == "hue") hue(h(fi, o.seed + 5)) else o.col[i % o.col.size]
            c.save()
            c.translate(x.toFloat(), y.toFloat())
            // With gl > 0 the particle gets a glow whose radius comes from bong(gl·s), in its own
            // colour.
            val bp = Paint(base).apply { if (o.gl > 0) setShadowLayer(bong(o.gl * s), 0f, 0f, argb(cc)) }
            // Drops are rotated to follow the velocity on screen. Other shapes spin at a
            // hash-chosen rate scaled by quay, from a hash-chosen start angle.
            val ang = if (o.sh == "drop") -atan2(o.vx * m.w, o.vy * m.h)
                else o.quay * m.t * (h(fi, 6.0) - 0.5) * 2 * PI + h(fi, 8.0) * 2 * PI
            c.rotate(Math.toDegrees(ang).toFloat())
            // lat scales y by a cosine, so the shape flips through edge-on and mirrored states.
            if (o.lat > 0) c.scale(1f, cos(m.t * o.lat * (1 + h(fi, 9.0)) + fi).toFloat())
            shape(c, o.sh, s, cc, al, bp)
            c.restore()
        }
    }

    /**
     * Wraps the arguments in P and hands them to parts.
     */
    private fun particles(
        n: Double, sh: String, sz: List<Double>, vy: Double = 0.12, vx: Double = 0.0, sw: Double = 0.0,
        sf: Double = 0.4, quay: Double = 0.0, nhay: Double = 0.0, gl: Double = 0.0, a: Double = 1.0,
        mode: String? = null, col: List<String> = listOf("#fff"), seed: Double = 0.0,
        lat: Double = 0.0, mo: Double = 0.0,
    ): Op = parts(
        P(n, sh, sz.toDoubleArray(), vy, vx, sw, sf, quay, nhay, gl, a, mode, col, seed, lat, mo),
    )


    // ============ SÉT (lightning) ============

    fun bolt(per: Double = 2.2, col: String = "#d8ecff", loe: Double = 0.85,
             neon: Boolean = false, n: Int = 1,
    ) = Op { m ->
        val t = m.t
        var flash = 0.0
        data class Draw(val sid: Double, val b: Int)
        val draws = ArrayList<Draw>()
        for (b in 0 until n) {
            val fb = b.toDouble()
            /**
             * Each strike b is offset by 0.37·b periods, so strikes are not in step. In slot sid
             * the strike starts at the slot start plus up to half a period from the hash, and
             * lasts 0.4 s.
             */
            val sid = floor(t / per + fb * 0.37)          // ~lệch pha để ko sét đồng bộ
            val t0 = (sid - 0.37 * fb) * per + h(sid, fb) * per * 0.5
            val dt = t - t0
            /**
             * Outside its 0.4 s window this strike adds neither flash nor stroke.
             */
            if (dt < 0 || dt > 0.4) continue
            /**
             * The flash decays as exp(−9·dt): at dt = 0.1 with loe = 0.85 it is 0.85·k·0.41 ≈
             * 0.35·k. The largest flash of any strike wins.
             */
            if (!neon && loe > 0) flash = max(flash, m.k * loe * exp(-dt * 9))
            // ★ fork chớp, mỗi cú ĐỔI SÉT → quỹ đạo khác.
            if (dt < 0.07 || (dt > 0.11 && dt < 0.17) || (dt > 0.23 && dt < 0.32)) draws.add(Draw(sid, b))
        }
        val out = ArrayList<AgsvFxMay.Buoc>()
        // The white flash is screened over the frame before the bolt bitmap is added.
        if (flash > 0) out.add(bCol(doubleArrayOf(1.0, 1.0, 1.0, 1.0), "screen", flash))
        if (draws.isNotEmpty()) {
            val bm = ve(m) { c ->
                val p2 = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
                    // ADD makes overlapping strokes and glows brighten each other inside the
                    // bitmap.
                    xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
                }
                for (d in draws) {
                    // Neon bolts take a hue hashed per strike; plain bolts use col.
                    val cc = if (neon) hue(h(d.sid, 11 + d.b.toDouble())) else col
                    // đường sét zigzag ngẫu nhiên
                    val segN = 16
                    val pts = ArrayList<DoubleArray>()
                    // Plain bolts start 5 px above the top at 15–85% of the width and step down
                    // h/16 per segment, jittering ±4.5% of the width. Neon bolts start inside the
                    // frame and march right by 1.1·w/16 per step, jittering ±6% of the height.
                    val x0 = (h(d.sid, 1 + d.b.toDouble()) * 0.7 + 0.15) * m.w
                    val y0 = if (neon) (h(d.sid, 2 + d.b.toDouble()) * 0.7 + 0.15) * m.h else -5.0
                    var px0 = x0; var py0 = y0
                    // segN + 1 = 17 points make 16 segments.
                    for (j in 0 .. segN) {
                        pts.add(doubleArrayOf(px0, py0))
                        if (neon) {
                            px0 += m.w / segN * 1.1
                            py0 += (h(d.sid, j + 40.0 * d.b) - 0.5) * m.h * 0.12
                        } else {
                            px0 += (h(d.sid, j + 40.0 * d.b) - 0.5) * m.w * 0.09
                            py0 += m.h / segN
                        }
                    }
                    if (neon) for (pp in pts) pp[0] -= m.w * 0.05  // canh khung
                    boltLine(p2, m, c, pts, m.r * 0.012, argb(cc), m.r * 0.06)   // thick glow
                    boltLine(p2, m, c, pts, m.r * 0.004, argb("#fff"), 0.0)       // fine white core
                    // nhánh fork
                    if (!neon) for (j in 3 until segN - 2 step 4) {
                        // Branches may start at points 3, 7 and 11, each only when its hash is
                        // below 0.6.
                        if (h(d.sid, j + 77.0) < 0.6) {
                            val bp = pts[j]; val branch = ArrayList<DoubleArray>()
                            var bx = bp[0]; var by = bp[1]
                            branch.add(doubleArrayOf(bx, by))
                            val dir = if (h(d.sid, j + 5.0) < 0.5) -1.0 else 1.0
                            // Five steps, each 2–6% of the width to one side and 0.8 of a segment
                            // down.
                            for (k in 0 until 5) {
                                bx += m.w * dir * (0.02 + h(d.sid, j * 9.0 + k) * 0.04)
                                by += (m.h / segN) * 0.8
                                branch.add(doubleArrayOf(bx, by))
                            }
                            boltLine(p2, m, c, branch, m.r * 0.004, argb(cc), m.r * 0.06)
                        }
                    }
                }
            }
            out.add(bOv(bm, "lighter", 1.0))
        }
        out
    }

    /**
     * One Paint is shared across calls, so each call resets width, colour, alpha and shadow before
     * drawing.
     */
    private fun boltLine(p: Paint, m: M, c: Canvas, pts: List<DoubleArray>,
                          w: Double, color: Int, glow: Double) {
        val path = Path()
        for ((i, pt) in pts.withIndex()) {
            if (i == 0) path.moveTo(pt[0].toFloat(), pt[1].toFloat()) else path.lineTo(pt[0].toFloat(), pt[1].toFloat())
        }
        p.strokeWidth = w.toFloat(); p.color = color
        // Setting color replaced alpha with the colour's own, and here it is scaled by k and
        // clamped to 0..255.
        p.alpha = (p.alpha * m.k).roundToInt().coerceIn(0, 255)
        if (glow > 0) p.setShadowLayer(bong(glow), 0f, 0f, color) else p.clearShadowLayer()
        c.drawPath(path, p)
    }

    // ============ SPECIAL — light leaks & rays ============

    fun leak(cols: List<String> = listOf("255,140,40", "255,60,90"),
             a: (Double, Double) -> Double, sp: Double = 0.25,
    ) = Op { m ->
        val v = a(m.t, m.k)
        // Zero or negative strength emits nothing. Otherwise each colour becomes one screen-mode
        // radial step: full strength cl(v) at the centre, fading to 0 at the radius.
        if (v <= 0.0) emptyList()
        else cols.mapIndexed { i, s ->
            val d = i.toDouble(); val ds = rgbStr(s)
            // Centres drift by noise up to ±0.7 of the width and height around the middle, so they
            // can leave the frame. y is flipped for the shader. The radius is m.r·(0.9 + 0.5·nz),
            // from 0.4 to 1.4 times m.r, at least 1 px.
            bRad(
                m.w * (0.5 + 0.7 * nz(m.t * sp + d * 7, d + 1)),
                m.h - m.h * (0.5 + 0.7 * nz(m.t * sp + d * 13, d + 4)),
                0.0, max(1.0, m.r * (0.9 + 0.5 * nz(m.t * sp, d + 8))),
                ds, cl(v), ds, 0.0, "screen", 1.0,
            )
        }
    }

    /**
     * The strength is constant a·k.
     */
    fun leak(cols: List<String>, a: Double, sp: Double = 0.25) = leak(cols, { _, k -> a * k }, sp)

    /** Tia quét quạt. */
    fun rays(px: Double = 0.1, py: Double = -0.1, col: String = "255,230,170",
             n: Int = 9, a: Double = 0.35,
    ) = ovOp("screen") { c, m ->
        val x = m.w * px
        // By default the origin sits 10% across the frame and 10% above its top edge.
        val y = m.h * py
        // 1.2 times the diagonal, so every ray reaches past the far corner.
        val rr = hypot(m.w, m.h) * 1.2
        val k = rgbStr(col)
        // The fan is aimed from the origin at the frame centre.
        val base = atan2(m.h / 2 - y, m.w / 2 - x)
        val path = Path()
        for (i in 0 until n) {
            // Rays are spaced 0.16 rad around the centre line. For n = 9, i − 4.5 runs from −4.5
            // to 3.5, i.e. −0.72 to 0.56 rad, with a ±0.05 wobble.
            val a0 = base + (i - n / 2.0) * 0.16 + sin(m.t * 0.7 + i * 2.1) * 0.05
            // Each ray's half-width breathes between 0.03 and 0.09 rad.
            val w = h(i.toDouble(), 3.0) * 0.03 * (1 + sin(m.t * 1.3 + i)) + 0.03
            path.moveTo(x.toFloat(), y.toFloat())
            path.lineTo((cos(a0 - w) * rr + x).toFloat(), (sin(a0 - w) * rr + y).toFloat())
            path.lineTo((cos(a0 + w) * rr + x).toFloat(), (sin(a0 + w) * rr + y).toFloat())
            path.close()
        }
        c.save()
        // All ray triangles form one clip, so a single radial gradient, fading to transparent at
        // rr, paints every ray.
        c.clipPath(path)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(x.toFloat(), y.toFloat(), rr.toFloat(),
                intArrayOf(argb(k, a * m.k), argb(k, 0.0)), null, Shader.TileMode.CLAMP)
        }
        c.drawCircle(x.toFloat(), y.toFloat(), rr.toFloat(), paint)
        c.restore()
    }

    /** Lóa ống kính: quầng sáng chính và các vệt ma dọc trục tới tâm khung. */
    fun flare() = ovOp("screen") { c, m ->
        val x = m.w * (sin(m.t * 0.4) * 0.15 + 0.25)
        // The flare centre drifts slowly in the upper-left area of the frame.
        val y = m.h * (cos(m.t * 0.5) * 0.08 + 0.2)
        // Ghosts lie at 0.5 to 2.1 times this vector from the flare, so they line up through the
        // frame centre and beyond it.
        val dx = m.w / 2 - x
        val dy = m.h / 2 - y
        val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // A hot core at 0.95·k fades to 0.5·k by 15% of the radius and to transparent at
            // 0.5·m.r.
            shader = RadialGradient(x.toFloat(), y.toFloat(), (m.r * 0.5).toFloat(),
                intArrayOf(
                    argb(doubleArrayOf(1.0, 250 / 255.0, 230 / 255.0), m.k * 0.95),
                    argb(doubleArrayOf(1.0, 200 / 255.0, 120 / 255.0), m.k * 0.5),
                    argb(doubleArrayOf(1.0, 160 / 255.0, 60 / 255.0), 0.0),
                ),
                floatArrayOf(0f, 0.15f, 1f), Shader.TileMode.CLAMP)
        }
        c.drawCircle(x.toFloat(), y.toFloat(), (m.r * 0.5).toFloat(), glow)
        for ((d, r, col) in listOf(
            Triple(0.5, 0.05, "120,200,255"),
            Triple(0.9, 0.1, "255,120,200"),
            Triple(1.3, 0.03, "255,240,160"),
            Triple(1.7, 0.14, "120,255,200"),
            Triple(2.1, 0.06, "200,150,255"),
        )) {
            val oval = RectF((x + dx * d - m.r * r).toFloat(), (y + dy * d - m.r * r).toFloat(),
                (x + dx * d + m.r * r).toFloat(), (y + dy * d + m.r * r).toFloat())
            c.drawOval(oval, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb(rgbStr(col), m.k * 0.22) })
        }
    }




    // ---- sparkles ----
    fun fw(k: Int, p: Double, n: Int, loe: Double): Op = Op { m ->
        var flash = 0.0
        // k bursts are staggered by 1/k of the period p. Each is visible for the first 1.8 s of
        // its cycle, and each new slot gets a new position, colour and speed.
        val bm = ve(m) { c ->
            repeat(k) { j ->
                val ph = m.t / p + j.toDouble() / k
                val slot = kotlin.math.floor(ph)
                val age = fr(ph) * p
                if (age > 1.8) return@repeat
                // Burst centre in 15–85% of the width and 12–52% of the height.
                val X = (0.15 + h(slot, j.toDouble()) * 0.7) * m.w
                val Y = (0.12 + h(slot, j + 9.0) * 0.4) * m.h
                val col = hue(h(slot, j + 3.0), 100.0, 65.0)
                // Burst reach is 32–44% of m.r, and each spark goes 60–100% of that.
                val sp = m.r * (0.32 + h(slot, j + 5.0) * 0.12)
                // The flash falls linearly from k·loe to 0 over the first 0.3 s after launch; the
                // largest flash over all bursts is kept.
                if (loe > 0 && age < 0.3) flash = max(flash, (1 - age / 0.3) * (m.k * loe))
                val pa = Paint(Paint.ANTI_ALIAS_FLAG)
                pa.xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
                pa.setShadowLayer(bong(m.r * 0.02), 0f, 0f, argb(col))
                repeat(n) { i ->
                    val a = i.toDouble() / n * 6.283185307179586 + h(i.toDouble(), slot) * 0.2
                    val v = sp * (0.6 + 0.4 * h(i.toDouble(), slot + 1.0))
                    // Distance eases out as 1 − exp(−3·age), reaching 95% of v at age 1.
                    val d = v * (1 - exp(-3.0 * age))
                    val x = X + cos(a) * d
                    // A downward sag of m.r·0.12·age² pulls sparks down as they age.
                    val y = Y + sin(a) * d + m.r * 0.12 * age * age
                    // Alpha fades as (1 − age/1.8)² and drops to 40% in sparks whose on(…) test
                    // fails, which makes them twinkle.
                    pa.color = argb(col, m.k * (1 - age / 1.8).pow(2.0) *
                        if (on(m.t + i, 18.0, 0.8, i.toDouble())) 1.0 else 0.4)
                    c.drawOval(RectF((x - m.r * 0.007).toFloat(), (y - m.r * 0.007).toFloat(),
                        (x + m.r * 0.007).toFloat(), (y + m.r * 0.007).toFloat()), pa)
                }
            }
        }
        // flash was set while ve drew the bitmap, so the bitmap must be built first. The warm
        // flash step goes before the additive overlay.
        buildList {
            if (flash > 0) add(bCol(doubleArrayOf(1.0, 0.97, 0.88, 1.0), null, flash))
            add(bOv(bm, "lighter", 1.0))
        }
    }

    // ---- disco ----
    fun disco(n: Int = 4): Op = Op { m ->
        buildList {
            // Darkens with a purple multiply at 0.6·k, then screens n moving coloured spots on
            // top.
            add(bCol(doubleArrayOf(0.23529411764705882, 0.1568627450980392, 0.35294117647058826, 1.0), "multiply", m.k * 0.6))
            repeat(n) { i ->
                val x = m.w * (0.5 + sin(m.t * (0.7 + i * 0.23) + i * 2) * 0.45)
                val y = m.h * (0.5 + cos(m.t * (0.9 + i * 0.17) + i) * 0.4)
                val r = m.r * 0.45
                val c = rgba(hue(i.toDouble() / n + m.t * 0.1, 100.0, 60.0))
                // The radial runs from the hue at alpha 1 in the centre to transparent at
                // 0.45·m.r; y is flipped for the shader.
                add(bRad(x, m.h - y, 0.0, r, c, 1.0, doubleArrayOf(0.0, 0.0, 0.0), 0.0, "screen", m.k * 0.8))
            }
        }
    }

    // ---- scratch ----
    fun scratch(n: Int = 2, bui: Int = 14): Op = Op { m ->
        val f = kotlin.math.floor(m.t * 12)
        // Each tenth of a second, slot f picks new scratch and dust positions.
        listOf(bOv(ve(m) { c ->
            val al = m.k
            repeat(n) { i ->
                if (h(f, i + 30.0) >= 0.7) return@repeat
                val x = h(f, i.toDouble()) * m.w
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeWidth = max(1.0, m.r * 0.003).toFloat()
                    // Hash-chosen light or dark stroke, at about half strength times k.
                    color = if (h(f, i + 9.0) < 0.5) argb(doubleArrayOf(1.0, 1.0, 0.9411764705882353), al * 0.55)
                            else argb(doubleArrayOf(0.0784313725490196, 0.0392156862745098, 0.0), al * 0.5)
                }
                c.drawPath(Path().apply {
                    moveTo(x.toFloat(), 0f)
                    // The cubic wobbles ±1% of the width while running the full height.
                    cubicTo((x + m.w * 0.01).toFloat(), (m.h * 0.3).toFloat(), (x - m.w * 0.01).toFloat(), (m.h * 0.7).toFloat(), (x + m.w * 0.005).toFloat(), m.h.toFloat())
                }, p)
            }
            // bui dust specks: small rotated ellipses, black or white at 0.6·k.
            repeat(bui) { i ->
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = if (h(f, 70.0 + i) < 0.5) argb(doubleArrayOf(0.0, 0.0, 0.0), al * 0.6)
                            else argb(doubleArrayOf(1.0, 1.0, 1.0), al * 0.6)
                }
                val rx = m.r * 0.004 * (1 + h(f, 60.0 + i) * 3)
                val ry = m.r * 0.003 * (1 + h(f, 61.0 + i) * 2)
                c.save()
                c.translate((h(f, 40.0 + i) * m.w).toFloat(), (h(f, 50.0 + i) * m.h).toFloat())
                c.rotate(Math.toDegrees(h(f, i.toDouble()) * 3).toFloat())
                c.drawOval(RectF((-rx).toFloat(), (-ry).toFloat(), rx.toFloat(), ry.toFloat()), p)
                c.restore()
            }
            // A full-frame white flicker whose alpha is 0.07·k·(1 + nz), from 0 to 0.14·k.
            c.drawRect(0f, 0f, m.w.toFloat(), m.h.toFloat(), Paint().apply {
                color = argb(doubleArrayOf(1.0, 1.0, 1.0),
                    max(0.0, al * 0.07 * (1 + nz(m.t * 18, 5.0))))
            })
        }, null, 1.0))
    }

    // ==================================================================
    // khung / cài sẵn TV
    // ==================================================================

    private fun text(c: Canvas, s: String, x: Double, y: Double, sz: Double, col: Int,
                     right: Boolean = false, bottom: Boolean = false, glow: Pair<Float, Int>? = null) {
        // Monospace bold. Shadow glow is used only when glow is given.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textSize = sz.toFloat(); color = col
            if (glow != null) setShadowLayer(glow.first, 0f, 0f, glow.second)
        }
        val fm = p.fontMetrics
        val w = p.measureText(s)
        val h = fm.descent - fm.ascent
        // x is the left edge, or the right edge when right is set. y is the top, or the bottom
        // when bottom is set. Subtracting fm.ascent, which is negative, moves the baseline down so
        // the glyph top sits at y.
        c.drawText(s, (x - if (right) w.toDouble() else 0.0).toFloat(),
            (y - (if (bottom) h.toDouble() else 0.0) - fm.ascent).toFloat(), p)
    }

    /**
     * Frame overlays picked by kieu. "polaroid" is a shader step that insets the image on paper;
     * the other kinds paint a bitmap that is blended over the frame. Unknown kinds yield an empty
     * transparent overlay.
     */
    fun frame(kieu: String): Op = Op { m ->
        val w = m.w; val h = m.h; val R = m.r; val t = m.t
        if (kieu == "polaroid") {
            // The border is 6% of m.r, with a 20% strip at the bottom. On 1280×720, p = 43.2, iw =
            // 1193.6, ih = 532.8, k = max(0.9325, 0.74) = 0.9325, the crop is 1280 × 571.4 and cy
            // ≈ 74.3.
            val p = 0.06 * R
            val iw = w - 2 * p; val ih = h - p - 0.2 * R
            val k = max(iw / w, ih / h)
            val sw = iw / k; val sh = ih / k
            val cx = (w - sw) / 2; val cy = (h - sh) / 2
            return@Op listOf(AgsvFxMay.Buoc(
                "uniform vec4 uIn; uniform vec4 uCrop; uniform vec3 uGiay;\n" +
                    "void main() { vec2 d = D(); vec2 p = (d - uIn.xy + uCrop.xy)/uCrop.z; " +
                    "vec4 c = (p.x >= uCrop.x && p.y >= uCrop.y && p.x <= uSize.x - uCrop.x && p.y <= uSize.y - uCrop.y) " +
                    "? texture2D(uTex, p/uSize) : vec4(0.0); " +
                    "gl_FragColor = c + vec4(uGiay, 1.0)*(1.0 - c.a); }") {
                // uIn.y = h − p − ih puts the image's top edge p below the top in bottom-origin
                // coordinates.
                it.setFloatsUniform("uIn", floatArrayOf(p.toFloat(), (h - p - ih).toFloat(), iw.toFloat(), ih.toFloat()))
                it.setFloatsUniform("uCrop", floatArrayOf(cx.toFloat(), cy.toFloat(), k.toFloat(), 0f))
                // The paper colour is linearised before upload.
                it.setFloatsUniform("uGiay", lin(doubleArrayOf(0.9607843137254902, 0.9490196078431372, 0.9176470588235294)))
            })
        }
        listOf(bOv(ve(m) { c ->
            when (kieu) {
                "cinema" -> {
                    // Bars are the larger of 8% of the height and what a 2.39:1 picture leaves. On
                    // 1280×720: (720 − 535.6)/2 = 92.2 px against 57.6, so 92.2 px.
                    val b = max(h * 0.08, (h - w / 2.39) / 2)
                    val dp = Paint().apply { color = argb("#000") }
                    c.drawRect(0f, 0f, w.toFloat(), b.toFloat(), dp)
                    c.drawRect(0f, (h - b).toFloat(), w.toFloat(), h.toFloat(), dp)
                }
                "tv", "tron" -> {
                    // "tv" cuts a rounded rect inset by 6% of m.r; "tron" cuts a circle of radius
                    // 0.48·m.r at the centre.
                    val hole = Path().also {
                        if (kieu == "tv") it.addRoundRect(RectF((0.06 * R).toFloat(), (0.06 * R).toFloat(),
                            (w - 0.06 * R).toFloat(), (h - 0.06 * R).toFloat()),
                            (0.14 * R).toFloat(), (0.14 * R).toFloat(), Path.Direction.CW)
                        else it.addOval(RectF((w / 2 - 0.48 * R).toFloat(), (h / 2 - 0.48 * R).toFloat(),
                            (w / 2 + 0.48 * R).toFloat(), (h / 2 + 0.48 * R).toFloat()), Path.Direction.CW)
                    }
                    val p = Path().apply {
                        // EVEN_ODD turns the oversized outer rect minus the hole into the bezel;
                        // the 10 px overhang covers anti-aliased edges.
                        fillType = Path.FillType.EVEN_ODD
                        addRect(-10f, -10f, (w + 10).toFloat(), (10 + h).toFloat(), Path.Direction.CW)
                        addPath(hole)
                    }
                    c.drawPath(p, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = argb(doubleArrayOf(0.043137254901960784, 0.043137254901960784, 0.043137254901960784))
                    })
                    // The rim is dark for tv and pale blue with a blue glow for tron.
                    val sc = if (kieu == "tv") argb(doubleArrayOf(0.0, 0.0, 0.0), 0.6) else argb(doubleArrayOf(0.8627450980392157, 0.9215686274509803, 1.0), 0.8)
                    c.drawPath(hole, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        style = Paint.Style.STROKE
                        strokeWidth = (0.012 * R).toFloat(); color = sc
                        setShadowLayer(bong(0.05 * R), 0f, 0f,
                            if (kieu == "tv") argb(doubleArrayOf(0.0, 0.0, 0.0)) else argb("#bfe0ff"))
                    })
                }
                "ngay" -> text(c, "'26 10 12", w - 0.07 * R, h - 0.06 * R, 8 * R / 100,
                    argb(doubleArrayOf(1.0, 0.6039215686274509, 0.1803921568627451)), true, true,
                    bong(R * 0.025) to argb("#ff6a00"))
                "vhs", "rec" -> {
                    val pad = 0.05 * R
                    // The time code comes from t: t = 3725.4 gives 01:02:05, with each part
                    // truncated by tc.
                    val sec = t % 60
                    val tcs = "${tc(t / 3600)}:${tc(t / 60 % 60)}:${tc(sec)}"
                    val sz = 7 * R / 100
                    val glow = bong(0.01 * R) to argb(doubleArrayOf(0.0, 0.0, 0.0))
                    val tr = argb("#fff")
                    if (kieu == "vhs") {
                        text(c, "PLAY ▶", 0.08 * R, 0.07 * R, sz, tr, glow = glow)
                        text(c, "SP", w - 0.22 * R, 0.07 * R, sz, tr, glow = glow)
                        text(c, tcs, 0.08 * R, h - 0.15 * R, sz, tr, glow = glow)
                        text(c, "OCT.12 2026", w - 0.58 * R, h - 0.15 * R, sz, tr, glow = glow)
                    } else {
                        // The red dot blinks, shown during the first half of each second.
                        if (fr(t) < 0.5) {
                            val dot = RectF((0.09 * R).toFloat(), (0.08 * R).toFloat(), (0.15 * R).toFloat(), (0.14 * R).toFloat())
                            c.drawOval(dot, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb("#ff2a2a"); setShadowLayer(glow.first, 0f, 0f, glow.second) })
                        }
                        text(c, "REC", 0.18 * R, 0.075 * R, sz, tr, glow = glow)
                        text(c, tcs, w - 0.5 * R, 0.075 * R, sz, tr, glow = glow)
                        val sp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            style = Paint.Style.STROKE; color = tr
                            strokeWidth = (0.008 * R).toFloat()
                            setShadowLayer(glow.first, 0f, 0f, glow.second)
                        }
                        val b = 0.1 * R
                        // Each entry (x, y, sx, sy) draws an L-shaped corner bracket of length b
                        // with arms pointing into the frame.
                        listOf(doubleArrayOf(pad, pad, 1.0, 1.0), doubleArrayOf(w - pad, pad, -1.0, 1.0),
                            doubleArrayOf(pad, h - pad, 1.0, -1.0), doubleArrayOf(w - pad, h - pad, -1.0, -1.0)).forEach { s ->
                            c.drawPath(Path().apply {
                                moveTo(s[0].toFloat(), (s[1] + s[3] * b).toFloat()); lineTo(s[0].toFloat(), s[1].toFloat()); lineTo((s[0] + s[2] * b).toFloat(), s[1].toFloat())
                            }, sp)
                        }
                        // pin
                        c.drawRect((w - 0.2 * R).toFloat(), (h - 0.13 * R).toFloat(), (w - 0.1 * R).toFloat(), (h - 0.08 * R).toFloat(), sp)
                        // The inner fill drawn inside the battery outline.
                        c.drawRect((w - 0.19 * R).toFloat(), (h - 0.12 * R).toFloat(), (w - 0.13 * R).toFloat(), (h - 0.09 * R).toFloat(),
                            Paint().apply { color = tr; setShadowLayer(glow.first, 0f, 0f, glow.second) })
                    }
                }
                "phim" -> {
                    // Bars are 10% of the height, with sprocket holes every 1.2·b, 0.5 hole wide.
                    val b = h * 0.1
                    val hole = b * 1.2
                    // The offset advances 0.6 hole spacings per second, wrapping with fr.
                    val o = fr(t * 0.6) * hole
                    val dp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb("#111") }
                    c.drawRect(0f, 0f, w.toFloat(), b.toFloat(), dp)
                    c.drawRect(0f, (h - b).toFloat(), w.toFloat(), h.toFloat(), dp)
                    val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb("#f2ead8") }
                    // Starting at −o lets the row scroll left and wrap without a gap at the left
                    // edge.
                    var x = -o
                    while (x < w) {
                        for (y in listOf(0.28 * b, h - 0.72 * b)) {
                            c.drawRoundRect(RectF(x.toFloat(), y.toFloat(), (x + hole * 0.5).toFloat(), (y + b * 0.44).toFloat()),
                                (b * 0.08).toFloat(), (b * 0.08).toFloat(), lp)
                        }
                        x += hole
                    }
                }
                else -> Unit
            }
        }, null, 1.0))
    }

    /**
     * Truncates first, so 5.9 prints as "05".
     */
    private fun tc(n: Double): String = "%02d".format(n.toInt())



    /**
     * w and h are the frame size, r the shorter side as set in buoc, t the time in seconds and k
     * the strength. Most sizes in the ops are percents of r.
     */
    data class M(val w: Double, val h: Double, val r: Double, val t: Double, val k: Double)

    // drops — giọt nước rơi, mỗi giọt phản chiếu ảnh nguồn
    fun drops(n: Double): Op = Op { m ->
        val ls = ArrayList<AgsvFxMay.Buoc>()
        // The //SRC marker goes first, and the blur of 1.2% of m.r follows.
        ls.add(AgsvFxMay.Buoc("//SRC"))
        // mờ toàn cảnh nhẹ
        for (st in AgsvFxMay.blur(m.r * 1.2 / 100.0)) ls.add(st)
        // The count truncates: 28·0.5 gives 14, and negative products give 0 through maxOf.
        val nDrop = (n * m.k).toInt()
        data class D(val x: Double, val y: Double, val r: Double)
        val drops = ArrayList<D>()
        for (i in 0 until maxOf(0, nDrop)) {
            // Radius is 1.5–6% of m.r; squaring the hash skews drops small.
            val r = m.r * (0.015 + Math.pow(h(i.toDouble(), 1.0), 2.0) * 0.045)
            val x = h(i.toDouble(), 2.0) * m.w
            // Only drops whose hash is below 0.3 slide down, at 0.03–0.09 of the padded height per
            // second; the rest stay put.
            val yAbs = fr(h(i.toDouble(), 3.0) + m.t * 0.03 * (if (h(i.toDouble(), 4.0) < 0.3) 1.0 + h(i.toDouble(), 5.0) * 2 else 0.0)) * (m.h + 4 * r) - 2 * r
            // Flips to the shader's bottom origin; the canvas highlights keep yAbs.
            val yGlsl = m.h - yAbs
            drops.add(D(x, yAbs, r))
            ls.add(AgsvFxMay.Buoc(
                "uniform sampler2D uSrc; uniform vec3 uG;\n" +
                "void main() { vec2 d = D(); vec4 o = texture2D(uTex, v); float r = uG.z; vec2 c = uG.xy; float dd = distance(d, c);\n" +
                " float a = clamp((r - dd)/0.8, 0.0, 1.0); if (a > 0.0) { vec2 q = c + (d - c)*4.0; vec4 l = vec4(0.0); if (abs(q.x - c.x) <= 4.0*r && abs(q.y - c.y) <= 4.0*r) { vec2 sp = vec2(q.x, 2.0*c.y - q.y); l = texture2D(uSrc, clamp(sp, vec2(0.5), uSize - vec2(0.5))/uSize); } o = l*a + o*(1.0 - a); }\n gl_FragColor = o; }",
                shader = { s -> s.setFloatsUniform("uG", floatArrayOf(x.toFloat(), yGlsl.toFloat(), r.toFloat())) }
            ))
        }
        if (drops.isNotEmpty()) {
            val ov = ve(m) { c ->
                for (dr in drops) {
                    val (x, y, r) = dr; val y2 = y + r * 0.05
                    val ov = RectF((x - r).toFloat(), (y2 - r).toFloat(), (x + r).toFloat(), (y2 + r).toFloat())
                    run { val p = Paint(Paint.ANTI_ALIAS_FLAG); p.style = Paint.Style.STROKE
                        p.color = argb(doubleArrayOf(0.0, 0.0, 0.0), 0.25); p.strokeWidth = (r * 0.12).toFloat()
                        // A faint dark arc along the lower rim, from 0.2 rad to π − 0.2 rad.
                        c.drawArc(ov, Math.toDegrees(0.2).toFloat(), Math.toDegrees(2.741592653589793).toFloat(), false, p) }
                    run { val p = Paint(Paint.ANTI_ALIAS_FLAG); p.color = argb(doubleArrayOf(1.0, 1.0, 1.0), 0.75)
                        // A white highlight disc up and to the left of each drop.
                        c.drawOval(RectF((x - r * 0.35 - r * 0.16).toFloat(), (y - r * 0.45 - r * 0.16).toFloat(), (x - r * 0.35 + r * 0.16).toFloat(), (y - r * 0.45 + r * 0.16).toFloat()), p) }
                }
            }
            // One bitmap holds every drop's rim and highlight, composited normally.
            ls.add(bOv(ov, null, 1.0))
        }
        ls
    }


    /** Các bước của hiệu ứng [id], hoặc null nếu [id] không có trong bảng.
     * w/hh = kích thước khung hình. */
    fun buoc(id: String, k: Double, t: Double, w: Int, hh: Int): List<AgsvFxMay.Buoc>? {
        val eff = tab[id] ?: return null
        // r is the shorter frame side, which all percent-based sizes use.
        val m = M(w.toDouble(), hh.toDouble(), minOf(w, hh).toDouble(), t, k)
        val out = ArrayList<AgsvFxMay.Buoc>()
        // //SRC0 comes first, then each op's steps in table order; "vignette" yields //SRC0 and
        // one radial step.
        out.add(AgsvFxMay.Buoc("//SRC0"))
        for (e in eff) out.addAll(e.ra(m))
        return out
    }

    /**
     * Camera transform: zoom z, shifts x and y as fractions of the frame, rotation r in radians.
     */
    data class Cam(val z: Double, val x: Double, val y: Double, val r: Double)

    /**
     * a scales the cell's premultiplied colour, f is a filter string for matCss, and lat mirrors
     * the cell horizontally.
     */
    data class Cell(val a: Double = 1.0, val f: String = "", val lat: Boolean = false)

    /**
     * Like Cam, plus alpha a; echo uses 1/(i + 1) when a is null.
     */
    data class Echo(val z: Double, val x: Double, val y: Double, val r: Double, val a: Double?)

    // Biến đổi màu: rgb' = m * rgb + b (m là ma trận 3x3 theo hàng)
    private class Mat(
        val m: DoubleArray = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0),
        val b: DoubleArray = DoubleArray(3)
    ) {
        // Ghép: áp dụng ma trận này trước, rồi đến n
        fun sau(n: Mat): Mat {
            // Applies this matrix then n: m' = n.m·m and b' = n.m·b + n.b. brightness 2 then
            // contrast 0.5 gives 0.5·2 = 1 and bias 0.25, i.e. c + 0.25.
            val o = DoubleArray(9)
            val ob = DoubleArray(3)
            for (r in 0 until 3) {
                for (c in 0 until 3) o[r * 3 + c] = (0..2).sumOf { n.m[r * 3 + it] * m[it * 3 + c] }
                ob[r] = (0..2).sumOf { n.m[r * 3 + it] * b[it] } + n.b[r]
            }
            return Mat(o, ob)
        }

        /**
         * One shader step applying the whole composed transform.
         */
        fun buoc(): AgsvFxMay.Buoc = AgsvFxMay.Buoc(
            "uniform mat3 uM; uniform vec3 uB;\nvoid main() { vec4 s = texture2D(uTex, v); gl_FragColor = vec4(uM*s.rgb + uB, s.a); }",
            shader = { g ->
                // mat3 của GLSL xếp theo cột
                g.setFloatsUniform("uM", FloatArray(9) { m[it % 3 * 3 + it / 3].toFloat() })
                g.setFloatsUniform("uB", FloatArray(3) { b[it].toFloat() })
            }
        )
    }

    /**
     * Mutable particle settings read by particleDraw: n is the base count (times k), sz the size
     * range in percent of m.r, vy and vx the travel per second as fractions of the padded range,
     * sw and sf the sway, and quay the spin. nhay sets twinkle depth, gl glow, a alpha, mode the
     * blend name, col the colours and seed offsets the hashes. lat sets the flip rate and mo the
     * fade-in by height.
     */
    class P(
        var n: Double = 60.0,
        var sh: String = "dot",
        var sz: DoubleArray = doubleArrayOf(0.8, 2.0),
        var vy: Double = 0.12,
        var vx: Double = 0.0,
        var sw: Double = 0.0,
        var sf: Double = 0.4,
        var quay: Double = 0.0,
        var nhay: Double = 0.0,
        var gl: Double = 0.0,
        var a: Double = 1.0,
        var mode: String? = null,
        var col: List<String> = listOf("#fff"),
        var seed: Double = 0.0,
        var lat: Double = 0.0,
        var mo: Double = 0.0
    )
}
