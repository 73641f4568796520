package com.selvalio.ags.ui.xvid

import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import androidx.media3.common.util.GlProgram
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin

object AgsvFxWeb {

    /**
     * Being a fun interface lets the table write ops as lambdas, as in Op { m -> ... }. An op may
     * return an empty list to add nothing for that frame.
     */
    fun interface Op { fun ra(m: M): List<AgsvFxMay.Buoc> }

    // Table of named effects: each name maps to the chain of ops that renders it.
    private val tab by lazy {
        // Built once, on first access to tab. Each name must be unique, because a later put with
        // the same key replaces the earlier chain.
        HashMap<String, List<Op>>().apply {
            // ===== Thời tiết / môi trường =====
            put("tuyet-roi", listOf(fill("#cfe4ff", { _, _, _ -> 0.08 }, "screen"),
                P_(90.0, "flake", listOf(0.6, 3.2), 0.1, sw = 0.02, flicker = 0.2)))
            put("tuyet-day", listOf(
                P_(60.0, "soft", listOf(0.8, 4.0), 0.07, sw = 0.03, swAmp = 0.9),
                P_(40.0, "dot", listOf(0.3, 0.7), 0.12, sw = 0.01, halo = 9.0)))
            put("bao-tuyet", listOf(fill("#dfe9ff", { _, _, _ -> 0.15 }, "screen"),
                P_(160.0, "soft", listOf(0.6, 3.0), 0.5, dx = -0.35, swAmp = 0.9), vig(0.35, "200,220,255")))
            put("tuyet-sang", listOf(
                P_(18.0, "soft", listOf(8.0, 18.0), 0.05, sw = 0.03, mode = "screen",
                    colors = listOf("rgba(255,60,80,.7)", "rgba(80,255,140,.6)", "rgba(255,240,200,.6)")),
                P_(50.0, "flake", listOf(0.6, 2.5), 0.1, sw = 0.02, halo = 4.0)))
            put("tuyet-nhieu", listOf(
                P_(260.0, "dot", listOf(0.2, 0.6), 1.4, dx = 0.1, flicker = 0.6),
                rgb { t, _ -> (if (on(t, 6.0, 0.3)) 0.008 else 0.0) to 0.0 }))
            put("mua", listOf(cssOp("brightness(.82) saturate(.8) contrast(1.1)"),
                fill("#2b4a6e", { _, _, _ -> 0.2 }, "soft-light"),
                P_(140.0, "drop", listOf(0.15, 0.45), 1.6, dx = -0.12, colors = listOf("rgba(210,225,255,.55)"))))
            put("mua-nhe", listOf(cssOp("saturate(.85)"),
                P_(70.0, "drop", listOf(0.1, 0.3), 1.1, dx = -0.05, colors = listOf("rgba(230,240,255,.4)")),
                vig(0.4)))
            put("giot-nuoc", listOf(drops(28.0)))
            put("set-don", listOf(bolt(2.0)))
            put("set-neon", listOf(bolt(0.7, neon = true, cycle = 2)))
            put("mua-set", listOf(cssOp("brightness(.8) saturate(.75)"),
                P_(120.0, "drop", listOf(0.15, 0.4), 1.6, dx = -0.1, colors = listOf("rgba(210,225,255,.5)")),
                bolt(2.6, dim = 0.6)))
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
            put("flash-den", listOf(fill("#000", { t, k, _ -> 0.85 * k * pk(t, 1.2, 6.0) })))
            put("flash-mau", listOf(
                cssOp { t, k, _ -> "contrast(${pk(t, 0.8, 5.0) * 0.5 * k + 1}) saturate(${1 + pk(t, 0.8, 5.0) * k})" },
                fill({ t, _ -> hue(floor(t / 0.8) * 0.23, 100.0, 55.0) },
                    { t, k, _ -> 0.7 * k * pk(t, 0.8, 5.0) }, "screen")))
            // The white fill and the contrast filter test the same on(t, 10.0, 0.45) so they flash
            // together. Outside the flash the filter string is empty.
            put("nhay-trang", listOf(fill("#fff", { t, k, _ -> if (on(t, 10.0, 0.45)) 0.75 * k else 0.0 }, "screen"),
                cssOp { t, _, _ -> if (on(t, 10.0, 0.45)) "contrast(1.3) saturate(1.3)" else "" }))
            // Brightness is 1 + 0.7 * k * pk, so at k = 1 and pk = 1 it peaks at 1.7 with contrast
            // 1.2.
            put("sang-nhip", listOf(cssOp { t, k, _ -> "brightness(${0.7 * k * pk(t, 0.5, 7.0) + 1}) contrast(${1 + 0.2 * k * pk(t, 0.5, 7.0)})" }))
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
                    // The //SRC step comes first, then the blur, then the blend step. The blur
                    // radius is 3% of m.r, so m.r = 1080 gives 32.4.
                    add(AgsvFxMay.Buoc("//SRC")); addAll(AgsvFxMay.blur(3 * m.r / 100))
                    // This shader composites uTex on top of uSrc. uMode picks the blend: below 0.5
                    // is premultiplied source-over, then 1 screen, 2 multiply, 3 overlay and 4
                    // soft-light, and above 4.5 is additive with alpha capped at 1. The thresholds
                    // sit on half steps, so a float uniform that is not exactly whole still
                    // selects its mode. Before the non-additive modes, top is un-premultiplied,
                    // and zero alpha gives black instead of a division by zero. The result is
                    // mixed with base by uA clamped to 0..1. Here uMode 1 means screen. uA is 0.55
                    // at k = 1 and clamps at 1 from k ≈ 1.82 up. uNhan 1.1 scales the top rgb by
                    // 10% before blending.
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
            put("vignette", listOf(vig(0.85, "0,0,0", 0.35)))
            put("vignette-mem", listOf(cssOp("sepia(.45) saturate(1.1) brightness(1.05)"), vig(0.55, "60,40,10", 0.4)))
            put("vignette-nhip", listOf(vig({ t, k -> (pk(t, 0.6, 4.0) * 0.45 + 0.5) * k }, "0,0,0", 0.3)))
            put("cau-vong", listOf(Op { m ->
                listOf(bOv(ve(m) { cv ->
                    val cols = IntArray(7) { i -> argb(hue(i / 6.0 + m.t * 0.15, 100.0, 60.0)) }
                    cv.drawRect(0f, 0f, m.w.toFloat(), m.h.toFloat(), Paint().apply {
                        shader = LinearGradient(0f, 0f, m.w.toFloat(), m.h.toFloat(),
                            cols, FloatArray(7) { i -> i / 6f }, Shader.TileMode.CLAMP) })
                }, "soft-light", m.k * 0.8))
            }))

            // ===== Màn hình / TV =====
            put("den-disco", listOf(disco()))
            put("tv-co", listOf(cssOp("saturate(.8) contrast(1.1) brightness(1.08)"),
                warp(1.0, 0.22), scan(0.22, 1.1, 0.35), grain(0.12), vig(0.5, "0,0,0", 0.5), frame("tv")))
            put("tv-tuong", listOf(grid(4, 3, 1.2) { i, t, _ ->
                if (i == (h(floor(1.5 * t)) * 12).toInt()) null
                else Cell(filter = if (i % 3 != 0) "" else "saturate(.5) brightness(1.15)") }, scan(0.15, 1.0)))
            put("tv-nhieu", listOf(cssOp("grayscale(.6) contrast(1.15)"), grain(0.55, "overlay"), scan(0.18, 1.0)))
            // The camera zoom and the second op test the same on(t, 3.0, 0.35), so they switch
            // together. Outside that window the second op returns an empty list and adds no steps
            // at all. Inside it, the rgb, scan, grain and frame steps are concatenated in that
            // order.
            put("tv-hong", listOf(cam { t, _ -> Cam(if (on(t, 3.0, 0.35)) 0.82 else 1.0, 0.0, 0.0, 0.0) },
                Op { m -> if (!on(m.t, 3.0, 0.35)) emptyList()
                    else rgb { _, _ -> 0.012 to 0.0 }.ra(m) + scan(0.35, 1.0).ra(m) + grain(0.5, "screen", true, 30.0).ra(m) + frame("tv").ra(m) }))
            put("tv-static", listOf(cam { t, _ -> Cam(1.0, 0.0, if (on(t, 2.0, 0.25)) fr(6 * t) - 0.5 else 0.0, 0.0) },
                vig(0.95, "0,0,0", 0.25), grain(0.45, "screen", false, 30.0)))
            put("crt-loi", listOf(warp(1.0, 0.3), scan(0.25, 1.0), vig(0.6), frame("tv")))
            put("crt-xanh", listOf(tone(0.0, doubleArrayOf(0.0, 0.07058823529411765, 0.0),
                doubleArrayOf(0.6666666666666666, 1.0, 0.6274509803921569)),
                warp(1.0, 0.25), scan(0.35, 1.0, 0.3), vig(0.9, "0,0,0", 0.3), frame("tv")))
            put("crt-retro", listOf(cssOp("saturate(1.3) contrast(1.15)"), rgb { _, _ -> 0.004 to 0.0 },
                scan(0.3, 1.0, 0.5), fill("#fff", { t, k, _ -> if (on(t, 1.5, 0.12)) 0.8 * k else 0.0 }, "screen"), frame("tv")))
            put("vhs", listOf(cssOp("saturate(1.25) contrast(1.05) blur(.4px)"),
                rgb { t, _ -> ((if (on(t, 4.0, 0.2)) 0.02 else 0.0) + 0.006) to 0.0 },
                slice({ t, _ -> if (on(t, 3.0, 0.2, 5.0)) 0.6 else 0.0 }, 5),
                grain(0.18, "overlay", true), scan(0.12, 0.8, 0.25), frame("vhs")))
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
            put("rgb-rung", listOf(cam(shake(0.03, 10.0)),
                rgb { t, k -> 0.025 * k * nz(10 * t, 6.0) to 0.0 }))
            put("glitch-cat", listOf(slice({ t, k -> if (on(t, 4.0, 0.45)) k else 0.0 }, 9, listOf("#00e5ff", "#ff2bd6", "#fff200")),
                rgb { t, _ -> (if (on(t, 4.0, 0.45)) 0.015 else 0.0) to 0.0 }))
            put("glitch-pixel", listOf(pix { t, _ -> if (on(t, 5.0, 0.3, 2.0)) 3.0 else 0.0 },
                cssOp { t, _, _ -> if (on(t, 5.0, 0.12, 3.0)) "invert(1)" else "" },
                slice({ t, _ -> if (on(t, 5.0, 0.3, 4.0)) 0.5 else 0.0 }, 6)))
            put("khoi-vuong", listOf(pix { t, k -> (1 + 5 * tri(t, 2.0)) * k }))
            put("mosaic", listOf(pix { _, k -> 4.5 * k }))
            put("nhieu-so", listOf(slice({ _, _ -> 0.7 }, 12, listOf("#00ffd0", "#ff0055")),
                Op { m -> val f = floor(m.t * 10); listOf(bOv(ve(m) { cv ->
                    repeat(10) { i -> cv.drawRect((h(f, i.toDouble()) * m.w).toFloat(), (h(f, i + 1.0) * m.h).toFloat(),
                        (h(f, i.toDouble()) * m.w + m.r * 0.2 * h(f, 2 + i.toDouble())).toFloat(),
                        (h(f, i + 1.0) * m.h + m.r * 0.02).toFloat(),
                        Paint().apply { color = argb(listOf("#0ff", "#f0f", "#ff0", "#fff")[i % 4], (if (h(f, 3 + i.toDouble()) < 0.5) 1.0 else 0.0) * (m.k * 0.5)) }) }
                }, null, 1.0)) }))
            put("am-ban-nhay", listOf(cssOp { t, _, _ -> if (on(t, 3.0, 0.3)) "invert(1) contrast(1.2)" else "" }))
            put("neon-scan", listOf(fill("#ff3fd2", { t, k, _ -> (pk(t, 0.9, 4.0) * 0.25 + 0.18) * k }, "screen"), scan(0.25, 1.0, 0.6)))
            put("song-scan", listOf(warp(9.0), scan(0.25, 1.4, 0.0, "255,255,255")))
            put("giat-hinh", listOf(cam { t, _ -> if (on(t, 6.0, 0.25)) Cam(1.05, (h(floor(6 * t)) - 0.5) * 0.08, 0.0, 0.0) else Cam(1.05, 0.0, 0.0, 0.0) },
                rgb { t, _ -> (if (on(t, 6.0, 0.25)) 0.02 else 0.0) to 0.0 }))
            put("mat-ca", listOf(warp(0.0, 1.7), frame("tron")))
            put("mat-ca-lech", listOf(warp(0.0, 1.5), rgb { t, _ -> (if (on(t, 3.0, 0.3)) 0.02 else 0.004) to 0.0 }, frame("tron")))

            // ===== Biến dạng =====
            put("loi-giua", listOf(warp(2.0)))
            put("lom-giua", listOf(warp(3.0)))
            put("gon-song", listOf(warp(4.0)))
            put("song-ngang", listOf(warp(5.0)))
            put("xoay-xoan", listOf(warp(6.0)))
            put("hoi-nong", listOf(warp(7.0), leak(listOf("255,180,90"), 0.3, 0.3)))
            put("thach", listOf(warp(8.0)))
            put("kinh-soc", listOf(flute(14)))
            put("kinh-soc-nhieu", listOf(cssOp("grayscale(1) contrast(1.15)"), flute(9, 3.0)))

            // ===== Chuyển động =====
            put("rung", listOf(cam(shake(0.025, 12.0))))
            put("rung-manh", listOf(cam(shake(0.05, 30.0, 1.12)),
                echo(2, { i, t, _ -> Echo(1.0, nz(30 * t, 9.0) * 0.02 * i, 0.0, 0.0, 0.35) })))
            put("zoom-nhip", listOf(cam { t, k -> Cam(1 + 0.12 * k * pk(t, 0.6, 6.0), 0.0, 0.0, 0.0) }))
            put("zoom-kinh", listOf(cam { t, k -> Cam(1 + 0.35 * k * fr(t / 3), 0.0, 0.0, 0.0) }))
            // Returning null when p ≤ 0.02 drops the echo layers between pulses. Layer i scales by
            // 1 + 0.25 * i * p, so at p = 1 the tenth layer is 3.5 times the size.
            put("zoom-mo", listOf(echo(10, { i, t, k -> val p = pk(t, 1.2, 4.0) * k
                if (p > 0.02) Echo(0.25 * i * p + 1, 0.0, 0.0, 0.0, 0.22) else null })))
            put("xoay-rung", listOf(cam { t, k -> val p = pk(t, 2.0, 3.0) * k
                Cam(0.3 * p + 1.15, nz(20 * t, 2.0) * 0.02 * p, 0.0, p * 1.2) },
                echo(6, { i, t, k -> val p = pk(t, 2.0, 3.0) * k
                    if (p > 0.03) Echo(1.0, 0.0, 0.0, -i * 0.25 * p, 0.25) else null })))
            // The scale stays at 1.15 while the rotation swings by ±0.08 * k following sin(2.5 *
            // t).
            put("lac-lu", listOf(cam { t, k -> Cam(1.15, 0.0, 0.0, sin(2.5 * t) * 0.08 * k) }))
            put("nhoe-xoay", listOf(echo(8, { i, t, k -> Echo(1 + 0.04 * i * k, 0.0, 0.0, 0.12 * i * k * tri(t, 2.0), 0.2) })))
            // Layer i is shifted by (i - 0.5) * 0.06 * k times a sine factor between 0 and 1, so
            // the spread breathes between none and full.
            put("nhoe-ngang", listOf(echo(8, { i, t, k -> Echo(1.0, (i - 0.5) * 0.06 * k * (sin(3 * t) * 0.5 + 0.5), 0.0, 0.0, 0.2) })))
            put("mo", listOf(cssOp { _, k, m -> "blur(${2.5 * k * m.r / 100}px)" }))
            // When tri is 0 the radius would be 0; max keeps it at least 0.01px. With m.k = 1, tri
            // = 1 and m.r = 100 the blur is 2.4px.
            put("lay-net", listOf(Op { m -> css("blur(${kotlin.math.max(0.01, m.k * 2.4 * tri(m.t, 3.0) * m.r / 100)}px)", m) }))
            put("bong-ma", listOf(echo(3, { i, t, k -> Echo(0.12 * i * k * fr(t) + 1, 0.0, 0.0, 0.0, (1 - fr(t)) * 0.35) }, "screen")))
            // The second pk is delayed by 0.2 and weighted 0.6, which makes a double beat per 0.8
            // period. Only the first beat drives the brightness.
            put("nhip-tim", listOf(cam { t, k -> Cam(1 + 0.07 * k * (pk(t, 0.8, 9.0) + pk(t - 0.2, 0.8, 9.0) * 0.6), 0.0, 0.0, 0.0) },
                cssOp { t, k, _ -> "brightness(${1 + 0.25 * k * pk(t, 0.8, 9.0)})" }))

            // ===== Bố cục =====
            put("guong", listOf(mirror(true, false)))
            put("guong-4", listOf(mirror(true, true)))
            put("chia-2", listOf(grid(2, 1, 0.0)))
            // Only the middle cell (i == 1) keeps its colour; the two outer cells are greyscale.
            put("chia-3", listOf(grid(3, 1, 0.6) { i, _, _ -> Cell(filter = if (i == 1) "" else "grayscale(1)") }))
            put("chia-4", listOf(grid(2, 2, 0.8)))
            put("luoi-9", listOf(grid(3, 3, 0.6)))
            // Since 7 and 9 share no factor, i * 7 % 9 gives each of the nine cells a distinct
            // rank from 0 to 8. Cells therefore appear scattered rather than in reading order: 0,
            // 4, 8, 3, 7, 2, 6, 1, 5. All nine show once floor(fr(t / 3) * 11) reaches 8.
            put("nhan-ban-hien", listOf(grid(3, 3, 0.6) { i, t, _ -> if (i * 7 % 9 <= floor(fr(t / 3) * 11).toInt()) Cell() else null }))
            // Each quarter is rotated by i * 90, so the four cells get 0, 90, 180 and 270 degrees.
            put("pop-art", listOf(grid(2, 2, 0.0) { i, _, _ -> Cell(filter = "saturate(3) contrast(1.4) hue-rotate(${i * 90}deg)") }))
            // Odd-numbered cells are flipped, so neighbours alternate.
            put("guong-lat", listOf(grid(3, 2, 0.6) { i, _, _ -> Cell(flip = i % 2 == 1) }))

            // ===== Nét vẽ / phong cách =====
            put("phac-thao", listOf(edge(0.0, 3.2)))
            put("truyen-tranh", listOf(edge(3.0, 3.0)))
            put("halftone", listOf(half(2.0)))
            put("halftone-mau", listOf(half(1.8, "#111", colorCell = true)))
            put("vien-neon", listOf(edge(2.0, 4.0)))
            put("phan-bang", listOf(edge(1.0, 3.0)))
            put("nhiet", listOf(tone(1.0)))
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
            put("tiec-nhip", listOf(cssOp { t, k, _ -> "hue-rotate(${floor(2 * t) * 60 * k}deg) saturate(${1 + 0.6 * k})" },
                cam { t, k -> Cam(1 + 0.06 * k * pk(t, 0.5, 8.0), 0.0, 0.0, 0.0) }))
        }
    }
}
