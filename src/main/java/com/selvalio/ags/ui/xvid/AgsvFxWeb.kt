package com.selvalio.ags.ui.xvid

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
     * A Sobel kernel on 0..255 luma; the weights 77+150+29 sum to 256. The edge strength e is
     * capped at 255 before the four styles use it, and alpha is always 1.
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
     * Odd rows shift by half a cell and a dot can reach 0.72 of a cell from its centre, beyond its
     * own cell, so the 3x3 neighbouring cells are all tested and the first covering dot wins. Luma
     * 0 gives radius 0.72*cs, luma 1 gives none, and radii under 0.4 px are skipped.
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
     * Each of uN strips is resampled about its own left edge. With uZ = 1, mn equals x0, so sx
     * equals d.x and the image is unchanged. The highlight, alpha up to 0.22*k over the first 35%
     * of a strip, and the shade, up to 0.18*k over the rest, are linearised before mixing.
     */
    private const val FS_FLUTE = """uniform float uN, uZ, k;
float lin1(float c) { return c <= 0.04045 ? c/12.92 : pow((c+0.055)/1.055, 2.4); }
void main() { vec2 d = D(); float sw = uSize.x/uN; float i = floor(d.x/sw); float x0 = i*sw; float mn = max(0.0, x0 - sw*(uZ-1.0)/2.0); float sx = (d.x - x0 + mn)*uZ; vec4 o = (sx >= mn && sx <= mn + sw*uZ) ? S(vec2(sx, d.y)) : vec4(0.0, 0.0, 0.0, 1.0);
 float u = (d.x - x0)/sw; vec4 c = u < 0.35 ? vec4(1.0, 1.0, 1.0, 0.22*k*(1.0 - u/0.35)) : vec4(vec3(1.0 - (u-0.35)/0.65), 0.18*k*(u-0.35)/0.65);
 vec3 cl = vec3(lin1(c.r), lin1(c.g), lin1(c.b)); gl_FragColor = vec4(cl*c.a + o.rgb*(1.0 - c.a), 1.0); }"""

    /**
     * uF moves the noise lattice each frame. Mode 0 is overlay, otherwise screen, and alpha is
     * kept.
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
     * The disc's rim fades over 0.8 px, so dd = r - 0.4 gives a = 0.5. The source lookup is
     * clamped half a texel inside so edge texels are not overrun.
     */
    private const val FS_DROP = """uniform sampler2D uSrc; uniform vec3 uG;
void main() { vec2 d = D(); vec4 o = texture2D(uTex, v); float r = uG.z; vec2 c = uG.xy; float dd = distance(d, c);
 float a = clamp((r - dd)/0.8, 0.0, 1.0); if (a > 0.0) { vec2 q = d*4.0; vec4 l = vec4(0.0); if (abs(q.x - c.x) <= 4.0*r && abs(q.y - c.y) <= 4.0*r) { vec2 sp = vec2(q.x, 2.0*c.y - q.y); l = texture2D(uSrc, clamp(sp, vec2(0.5), uSize - vec2(0.5))/uSize); } o = l*a + o*(1.0 - a); }
 gl_FragColor = o; }"""

    private const val FS_COL = """uniform vec4 uCol; uniform float uMode, uA;
$BL
void main() { gl_FragColor = blend(texture2D(uTex, v), uCol, uMode, uA); }"""

    /**
     * Each pixel takes the value at its cell's centre, bilinearly mixed from the four nearest
     * texel centres.
     */
    private const val FS_PIX = """uniform float uCs;
void main() { vec2 d = D(); float cs = uCs; vec2 c = (floor((d - cs*0.5)/cs) + 0.5)*cs + cs*0.5; vec2 q = c - 0.5; vec2 f = fract(q); vec2 b0 = floor(q) + 0.5; gl_FragColor = mix(mix(O(b0), O(b0 + vec2(1.0, 0.0)), f.x), mix(O(b0 + vec2(0.0, 1.0)), O(b0 + vec2(1.0)), f.x), f.y); }"""

    private const val FS_MIRROR = """uniform vec2 uXY;
void main() { vec2 q = D(); if (uXY.y > 0.5 && q.y < uSize.y*0.5) q.y = uSize.y - q.y; if (uXY.x > 0.5 && q.x > uSize.x*0.5) q.x = uSize.x - q.x; gl_FragColor = S(q); }"""

    /**
     * uQ holds scale, x and y offsets as fractions of the size, and rotation in radians. Points
     * outside give black, and alpha is always 1.
     */
    private const val FS_CAM = """uniform sampler2D uSrc0; uniform vec4 uQ;
vec2 tam(vec2 d, vec4 q) { vec2 p = (d - vec2(q.y*uSize.x, -q.z*uSize.y))/q.x; float c = cos(q.w); float s = sin(q.w); return vec2(c*p.x - s*p.y, s*p.x + c*p.y); }
void main() { vec2 p = tam(D(), uQ); vec4 o = (p.x < 0.0 || p.y < 0.0 || p.x > uSize.x || p.y > uSize.y) ? vec4(0.0) : texture2D(uSrc0, p/uSize); gl_FragColor = vec4(o.rgb, 1.0); }"""

    private const val FS_BAND = """uniform sampler2D uSrc; uniform vec4 uBd; uniform vec4 uCol; uniform float uCa;
$BL
void main() { vec2 d = D(); vec4 o = texture2D(uTex, v);
 if (d.y >= uBd.x && d.y < uBd.y) { float sx = d.x - uBd.z; if (sx >= 0.0 && sx <= uSize.x) { vec4 b = texture2D(uSrc, vec2(sx, d.y)/uSize); o = b + o*(1.0 - b.a); } if (uCa > 0.0) o = blend(o, uCol, 1.0, uCa); }
 gl_FragColor = o; }"""

    private const val FS_ECHO = """uniform sampler2D uSrc; uniform vec4 uQ; uniform float uMode, uA;
$BL
vec2 tam(vec2 d, vec4 q) { vec2 p = (d - vec2(q.y*uSize.x, -q.z*uSize.y))/q.x; float c = cos(q.w); float s = sin(q.w); return vec2(c*p.x - s*p.y, s*p.x + c*p.y); }
void main() { vec2 p = tam(D(), uQ); vec4 c = (p.x < 0.0 || p.y < 0.0 || p.x > uSize.x || p.y > uSize.y) ? vec4(0.0) : texture2D(uSrc, p/uSize); gl_FragColor = blend(texture2D(uTex, v), c, uMode, uA); }"""

    private const val FS_MAT = """uniform mat3 uM; uniform vec3 uB;
void main() { vec4 s = texture2D(uTex, v); gl_FragColor = vec4(uM*s.rgb + uB, s.a); }"""

    /**
     * The overlay is flipped vertically and linearised before blending.
     */
    private const val FS_OV = """uniform sampler2D uOv; uniform float uMode, uA;
$BL
void main() { vec4 b = texture2D(uTex, v); vec4 o = linp(texture2D(uOv, vec2(v.x, 1.0 - v.y))); gl_FragColor = blend(b, o, uMode, uA); }"""

    /**
     * Opacity uAa multiplies all four channels, keeping the cell premultiplied for the over step.
     */
    private const val FS_CELL = """uniform sampler2D uSrc; uniform vec4 uDst; uniform vec4 uCrop; uniform float uLat, uAa; uniform mat3 uM; uniform vec3 uB;
void main() { vec2 d = D(); vec4 o = texture2D(uTex, v);
 { vec2 l = d - uDst.xy; if (uLat > 0.5) l.x = uDst.z - l.x; vec2 p = (l + uCrop.xy)/uCrop.z; if (p.x >= uCrop.x && p.y >= uCrop.y && p.x <= uSize.x - uCrop.x && p.y <= uSize.y - uCrop.y) { vec4 c = texture2D(uSrc, p/uSize); c = vec4(uM*c.rgb + uB, c.a)*uAa; o = c + o*(1.0 - c.a); } }
 gl_FragColor = o; }"""

    /**
     * The current texture is the top layer here; only its rgb is scaled by uNhan before blending
     * over uSrc.
     */
    private const val FS_LEN_SRC = """uniform sampler2D uSrc; uniform float uMode, uA; uniform float uNhan;
$BL
void main() { vec4 t = texture2D(uTex, v); t = vec4(t.rgb*uNhan, t.a); gl_FragColor = blend(texture2D(uSrc, v), t, uMode, uA); }"""
}
