package com.selvalio.ags.ui.xvid

import kotlin.math.PI
import kotlin.math.max

object AgsvFxWeb {

    private val reCss = Regex("([a-z-]+)\\(([^)]*)\\)")

    /** Builds the render steps for one effect at a given frame. */
    fun interface Op {
        fun ra(m: M): List<AgsvFxMay.Buoc>
    }

    /**
     * Parses a CSS filter list such as "sepia(0.5) blur(2px)". Consecutive colour filters are
     * folded into one matrix step; blur flushes the pending matrix first.
     */
    fun css(s: String, m: M): List<AgsvFxMay.Buoc> {
        if (s.isEmpty()) return emptyList()
        val o = ArrayList<AgsvFxMay.Buoc>()
        var cur: Mat? = null
        fun them(x: Mat) {
            // The first colour filter starts from a fresh Mat(); each later one is combined into
            // the same pending matrix through sau.
            cur = (cur ?: Mat()).sau(x)
        }
        fun xa() {
            cur?.let { o.add(it.buoc()) }
            cur = null
        }
        for (mt in reCss.findAll(s)) {
            val f = mt.groupValues[1]
            // Units are stripped by keeping only digits, '.' and '-', so "2px" reads as 2.0; an
            // empty or unparseable argument becomes 0.0.
            val v = mt.groupValues[2].filter { it in "0123456789.-" }.toDoubleOrNull() ?: 0.0
            when (f) {
                "saturate" -> them(matSat(max(0.0, v)))
                "invert" -> {
                    // Each channel becomes c * (1 - 2a) + a, so a = 1 gives 1 - c and a = 0.5
                    // gives a flat 0.5.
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
                    val a = cl(v)
                    // These are the Rec. 709 luma weights; a = 0 gives the identity matrix.
                    val l = listOf(0.2126, 0.7152, 0.0722)
                    them(
                        matHang(
                            listOf(1 - a + l[0] * a, l[0] * a, l[0] * a),
                            listOf(l[1] * a, 1 - a + l[1] * a, l[1] * a),
                            listOf(l[2] * a, l[2] * a, 1 - a + l[2] * a)
                        )
                    )
                }
                "contrast" -> {
                    // The offset (1 - v) / 2 keeps mid-grey fixed: 0.5 * v + (1 - v) / 2 = 0.5.
                    // For v = 2, b = -0.5.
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
                    // Pending colour filters are emitted before the blur, so the output keeps the
                    // filters in the order they were written.
                    xa()
                    // The radius has a floor of 0.01, so zero or negative values never reach
                    // AgsvFxMay.blur.
                    o.addAll(AgsvFxMay.blur(max(0.01, v)))
                }
                "sepia" -> {
                    val a = cl(v)
                    them(
                        matHang(
                            listOf(1 - a + 0.393 * a, 0.349 * a, 0.272 * a),
                            listOf(0.769 * a, 1 - a + 0.686 * a, 0.534 * a),
                            listOf(0.189 * a, 0.168 * a, 1 - a + 0.131 * a)
                        )
                    )
                }
                "hue-rotate" -> them(matHue(PI * v / 180))
                "brightness" -> {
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
        // Emits any colour filters left after the last blur; if no colour filter was seen, nothing
        // is added.
        xa()
        return o
    }

    fun cssOp(s: String): Op = Op { m -> css(s, m) }

    /**
     * The string is rebuilt and parsed for every frame from m.t and m.k, so filter values can vary
     * over time.
     */
    fun cssOp(f: (Double, Double, M) -> String): Op = Op { m -> css(f(m.t, m.k, m), m) }

    /**
     * Coordinates are centred and scaled by R, half the shorter side, with y pointing up. Each
     * mode branch tests a half-step threshold, so a float mode selects the nearest whole mode.
     * Only modes 0 and 1 use uA; the other modes are driven by t and k.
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
            g.setFloatUniform("t", m.t.toFloat()); g.setFloatUniform("k", m.k.toFloat())
        })
    }

    /** 4 tone maps picked by mode; A and Bb are the two ends of the duotone ramp. */
    fun tone(mode: Double, A: DoubleArray = doubleArrayOf(0.0, 0.0, 0.0), Bb: DoubleArray = doubleArrayOf(1.0, 1.0, 1.0)): Op {
        // The weights 77, 150 and 29 sum to 256, so y stays in 0..1. In mode 1, i is capped at 4,
        // so y = 1 lands exactly on the last stop (f = 1). Mode 2 posterises each channel to 4
        // levels.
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
        // The frame is ignored, so the tone map stays the same over time.
        return Op { _ ->
            listOf(AgsvFxMay.Buoc(fs) { g ->
                g.setFloatUniform("uMode", mode.toFloat())
                // Only the first three entries of A and Bb are read, so each array needs at least
                // three.
                g.setFloatsUniform("uA3", floatArrayOf(A[0].toFloat(), A[1].toFloat(), A[2].toFloat()))
                g.setFloatsUniform("uB3", floatArrayOf(Bb[0].toFloat(), Bb[1].toFloat(), Bb[2].toFloat()))
            })
        }
    }

    /** 4 Sobel edge styles, kind 0..3; g0 is the edge gain. */
    fun edge(kind: Double, g0: Double): Op {
        // Y works on a 0..255 scale, so the edge and luma thresholds are in those units. The edge
        // value e is scaled by k and capped at 255.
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
        return Op { m ->
            listOf(AgsvFxMay.Buoc(fs) { g ->
                g.setFloatUniform("uKind", kind.toFloat()); g.setFloatUniform("uG", g0.toFloat())
                g.setFloatUniform("k", m.k.toFloat()); g.setFloatUniform("t", m.t.toFloat())
            })
        }
    }

    /** Halftone dot grid; dots grow as the sampled colour darkens. o is the cell size in percent of m.r. */
    fun half(o: Double, giay: String = "#f3ecdc", muc: String = "#1d2440", mau: Boolean = false): Op {
        // Odd rows are offset by half a cell. The 3x3 neighbour search catches dots up to 0.72 *
        // cs wide that spill into adjacent cells; the first hit wins, and dots with a radius under
        // 0.4 are skipped.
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
        return Op { m ->
            val cs = max(3.0, m.r * o / 100)
            val gg = raw(rgba(giay)); val u = raw(rgba(muc))
            listOf(AgsvFxMay.Buoc(fs) { g ->
                g.setFloatUniform("uCs", cs.toFloat()); g.setFloatUniform("uMau", if (mau) 1f else 0f)
                g.setFloatsUniform("uGiay", gg)
                g.setFloatsUniform("uMuc", u)
            })
        }
    }
}
