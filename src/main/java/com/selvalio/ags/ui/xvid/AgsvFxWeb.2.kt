package com.selvalio.ags.ui.xvid

// Shader sources, the blend-mode lookup table, the hue rotation matrices and the CSS function pattern.
object AgsvFxWeb {

    /**
     * One full turn in radians, about 6.2832. It can be a const because Math.PI is itself a
     * compile-time constant.
     */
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
     * Each row of H180 sums to 1, so a grey pixel keeps its value: row 2 gives 0.425 + 0.4308 -
     * 0.8558 = 1.0, so white (1, 1, 1) stays white. Read it row-major, with the red output from
     * entries 0..2 applied to (r, g, b). Outputs can fall outside 0..1. Pure green (0, 1, 0) gives
     * 1.4308 for red and -0.8558 for blue, so results need clamping before being stored as 8-bit
     * colour.
     */
    private val H180 = doubleArrayOf(-0.575, 1.4308, 0.1442, 0.425, 0.4308, 0.1442, 0.425, 1.4308, -0.8558)

    // Matches a CSS function such as "blur(4px)": group 1 is the name, group 2 the arguments
    private val reCss = Regex("([a-z-]+)\\(([^)]*)\\)")
}
