/*
 * Runs effect passes on the GPU against a test image, reads each result back and writes PNG files
 * plus a text report. `chay` decodes `vao.png`, uploads it as a flipped texture and renders every
 * pass name from `AgsvFxBang` through `AgsvFxMay` into one offscreen FBO. Each pass is wrapped
 * between `SANG` and `VE`, and the output is scored by mean channel difference from the source.
 * `to` renders the synthetic image from `anhLab` through `AgsvFxMay.fx` for every table key, tiles
 * the results into a grid and logs slow passes. Both functions make an EGL context current before
 * any texture or FBO call, and release `AgsvFxMay` before destroying that context.
 */
package com.selvalio.ags.ui.xvid

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.opengl.GLES20
import androidx.media3.common.util.GlUtil
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Phòng thí nghiệm hiệu ứng: chạy từng pass trên ảnh test, so đầu ra với ảnh gốc,
 * xuất PNG + báo cáo.
 */
object AgsvFxLab {

    /**
     * Converts each sRGB-encoded channel to linear light with the piecewise sRGB curve and leaves
     * alpha unchanged, so a sampled 0.5 becomes about 0.214.
     */
    const val SANG = """void main() { vec4 p = texture2D(uTex, v); vec3 c = p.rgb; c = vec3(c.r <= 0.04045 ? c.r/12.92 : pow((c.r+0.055)/1.055, 2.4), c.g <= 0.04045 ? c.g/12.92 : pow((c.g+0.055)/1.055, 2.4), c.b <= 0.04045 ? c.b/12.92 : pow((c.b+0.055)/1.055, 2.4)); gl_FragColor = vec4(c, p.a); }"""
    /**
     * Reverses `SANG`: it unpremultiplies by alpha (floored at 0.0001 so zero alpha cannot divide
     * by zero), clamps, re-encodes with the sRGB curve and multiplies by alpha again. It always
     * writes alpha 1, so every output is opaque.
     */
    const val VE = """float m(float l) { l = clamp(l, 0.0, 1.0); return l <= 0.0031308 ? l*12.92 : 1.055*pow(l, 1.0/2.4) - 0.055; } void main() { vec4 p = texture2D(uTex, v); float a = max(p.a, 0.0001); vec3 c = p.rgb/a; gl_FragColor = vec4(clamp(vec3(m(c.r), m(c.g), m(c.b))*a, 0.0, 1.0), 1.0); }"""

    @Throws(GlUtil.GlException::class, FileNotFoundException::class)
    fun chay(dir: File) {
        // If the file is missing or cannot be decoded, the function returns without writing a
        // report or touching GL.
        val goc = BitmapFactory.decodeFile(File(dir, "vao.png").path)
            ?: return
        val ww = goc.width; val hh = goc.height
        val hien = GlUtil.getDefaultEglDisplay()
        val ctx = GlUtil.createEglContext(hien)
        try {
        // A current context is required before `createTexture` or `createFboForTexture`, and a
        // placeholder surface is enough because all rendering goes to the FBO.
        GlUtil.createFocusedPlaceholderEglSurface(ctx, hien)
        // GL reads texture rows from the bottom while a Bitmap starts at the top, so the input is
        // flipped on upload and each readback is flipped again.
        val lat = android.graphics.Matrix().also { it.postScale(1f, -1f) }
        val vao = Bitmap.createBitmap(goc, 0, 0, ww, hh, lat, false)
        val texVao = GlUtil.createTexture(vao)
        val texRa = GlUtil.createTexture(ww, hh, false)
        val fboRa = GlUtil.createFboForTexture(texRa)

        val may = AgsvFxMay()
        try {
        // Taken from the unflipped source, so it lines up with `dung`, which has already been
        // flipped back.
        val goc2 = toPixelArray(goc)
        val baoCao = StringBuilder("gồm ${AgsvFxBang.pass.size} fx\n")
        // Quét mọi pass định nghĩa trong bảng hiệu ứng.
        val dungDuoc = AgsvFxBang.pass.values.flatten().toSortedSet()
        // The sorted set merges names shared by several effects, so each pass runs once in a
        // stable order.
        for (pass in dungDuoc) {
            val buoc = when {
                pass == "blur" -> AgsvFxMay.blur(3.0)
                AgsvFxMay.PASS.containsKey(pass) -> listOf(
                    AgsvFxMay.Buoc(AgsvFxMay.PASS.getValue(pass)) { prog ->
                        if (prog.getUniformLocation("k") != -1) prog.setFloatUniform("k", 1f)
                        if (prog.getUniformLocation("t") != -1) prog.setFloatUniform("t", 0.7f)
                    })
                else -> { baoCao.append("$pass: THIẾU\n"); continue }
            }
            // The order matters: the pass works on linear values, and `VE` turns them back into
            // display encoding.
            val ds = listOf(AgsvFxMay.Buoc(SANG)) + buoc + AgsvFxMay.Buoc(VE)
            may.chay(texVao, ww, hh, ds, fboRa)
            val kq = ByteBuffer.allocateDirect(ww * hh * 4).order(ByteOrder.nativeOrder())
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboRa)
            // Reads 4 bytes per pixel (RGBA) from the bound FBO, which fills `ww * hh * 4` bytes
            // exactly.
            GLES20.glReadPixels(0, 0, ww, hh, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, kq)
            val bm = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888)
            // `rewind` makes the copy start at position 0 of the buffer.
            bm.copyPixelsFromBuffer(kq.rewind())
            val dung = Bitmap.createBitmap(bm, 0, 0, ww, hh, lat, false)
            // Lệch trung bình trên các kênh màu (bỏ alpha) so với ảnh gốc.
            val d = toPixelArray(dung)
            var lech = 0.0
            // Index `i % 4 == 3` is alpha, which `VE` forces to 1, so it is left out of the score.
            for (i in d.indices) if (i % 4 != 3) lech += kotlin.math.abs(d[i] - goc2[i])
            // The sum is divided by pixels times three channels; a 2x2 image gives 16 values and a
            // divisor of 12.
            val lechTB = lech / (d.size / 4 * 3)
            // `Locale.US` keeps a dot as the decimal mark whatever the device locale is.
            baoCao.append("$pass: lech=${"%.1f".format(java.util.Locale.US, lechTB)}\n")
            FileOutputStream(File(dir, "$pass.png")).use { dung.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        baoCao.append("THIẾU(không dựng được): ${AgsvFx.thieu.sorted()}\n")
        File(dir, "bao-cao.txt").writeText(baoCao.toString())

        } finally {
        may.release()
        }
        } finally {
        // This runs after `may.release()` so the shader objects are freed while their context
        // still exists.
        GlUtil.destroyEglContext(hien, ctx)
        }
    }

    /** 4 byte/pixel theo thứ tự RGBA để so lệch từng kênh. */
    private fun toPixelArray(b: Bitmap): IntArray {
        val a = IntArray(b.width * b.height)
        // `getPixels` returns packed ARGB ints, which the loop splits into RGBA bytes.
        b.getPixels(a, 0, b.width, 0, 0, b.width, b.height)
        val o = IntArray(a.size * 4)
        for (i in a.indices) {
            val px = a[i]
            o[i * 4] = (px shr 16) and 0xFF
            o[i * 4 + 1] = (px shr 8) and 0xFF
            o[i * 4 + 2] = px and 0xFF
            // `ushr` avoids sign extension, so an opaque pixel gives 255 rather than -1.
            o[i * 4 + 3] = (px ushr 24)
        }
        return o
    }

    /** Ảnh test: trời – mặt trời (vùng quá sáng) – núi – người đỏ (vùng bão hòa cao). */
    fun anhLab(w: Int, h: Int): Bitmap {
        val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bm)
        val W = w.toFloat(); val H = h.toFloat()
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Bầu trời: xanh trên, cam ở chân trời
        p.shader = LinearGradient(0f, 0f, 0f, H,
            Color.rgb(0.45f, 0.75f, 1f), Color.rgb(1f, 0.8f, 0.5f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, W, H, p); p.shader = null
        // Mặt trời: vàng chói
        p.color = Color.rgb(1f, 1f, 0f)
        // The oval's height is 0.2·W, the same as its width, so it is drawn as a circle in pixels.
        c.drawOval(0.62f * W, 0.12f * H, 0.82f * W, 0.12f * H + 0.2f * W, p)
        // Núi
        p.color = Color.rgb(0.15f, 0.45f, 0.25f)
        val np = android.graphics.Path().apply {
            moveTo(0f, H); lineTo(0.3f * W, 0.45f * H); lineTo(0.55f * W, 0.75f * H)
            lineTo(0.8f * W, 0.4f * H); lineTo(W, H); close()
        }
        c.drawPath(np, p)
        // Người đỏ: màu bão hòa cao
        p.color = Color.rgb(255, 59, 48)
        c.drawRect(0.10f * W, 0.70f * H, 0.28f * W, 0.90f * H, p)
        // Mây: trắng
        p.color = Color.WHITE
        c.drawOval(0.40f * W, 0.55f * H, 0.52f * W, 0.55f * H + 0.12f * W, p)
        return bm
    }

    /**
     * Bảng tổng tất cả pass: mỗi ô = gốc đã qua hiệu ứng. Ghi cả các pass xử lý chậm hơn 60ms.
     */
    @Throws(GlUtil.GlException::class, FileNotFoundException::class)
    fun to(dir: File) {
        dir.mkdirs()
        val (w, h) = 160 to 90
        val colsN = 10
        val pass = AgsvFxBang.pass.keys.sorted()
        // Ceiling division: 23 passes with 10 columns gives 3 rows.
        val rowsN = (pass.size + colsN - 1) / colsN
        val hien = GlUtil.getDefaultEglDisplay()
        val ctx = GlUtil.createEglContext(hien)
        try {
        GlUtil.createFocusedPlaceholderEglSurface(ctx, hien)
        val lat = android.graphics.Matrix().also { it.postScale(1f, -1f) }
        val goc = anhLab(w, h)
        FileOutputStream(File(dir, "goc.png")).use { goc.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texVao = GlUtil.createTexture(Bitmap.createBitmap(goc, 0, 0, w, h, lat, false))
        val texRa = GlUtil.createTexture(w, h, false)
        val fboRa = GlUtil.createFboForTexture(texRa)
        val may = AgsvFxMay()
        try {
        val anh = Bitmap.createBitmap(w * colsN, h * rowsN, Bitmap.Config.ARGB_8888)
        val cv = Canvas(anh)
        val thoi = StringBuilder()
        // Lists the keys that have no entry in `AgsvFxWeb.tab`.
        thoi.append("chưa port (rơi pass cũ): ${pass.filter { AgsvFxWeb.tab[it] == null }}\n")
        val cham = StringBuilder()
        for ((i, id) in pass.withIndex()) {
            // The timing covers the render, the readback, the flip and the tile draw, not only the
            // GPU pass.
            val t0 = System.currentTimeMillis()
            val ds = listOf(AgsvFxMay.Buoc(SANG)) +
                AgsvFxMay.fx(id, 1.0, 1.3, w, h) +
                AgsvFxMay.Buoc(VE)
            may.chay(texVao, w, h, ds, fboRa)
            val kq = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboRa)
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, kq)
            val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bm.copyPixelsFromBuffer(kq.rewind())
            val dung = Bitmap.createBitmap(bm, 0, 0, w, h, lat, false)
            // Tile `i` goes to column `i % 10` and row `i / 10`, so `i = 13` is drawn at x = 480,
            // y = 90.
            cv.drawBitmap(dung, (i % colsN * w).toFloat(), (i / colsN * h).toFloat(), null)
            val ms = System.currentTimeMillis() - t0
            // Passes over 60 ms are collected on one line, separated by spaces.
            if (ms > 60) cham.append("$id=${ms}ms ")
        }
        thoi.append("chậm >60ms: $cham\nTHIẾU pass: ${AgsvFx.thieu.sorted()}\n")
        File(dir, "to.txt").writeText(thoi.toString())
        File(dir, "to.png").outputStream().use { anh.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
        may.release()
        }
        } finally {
        GlUtil.destroyEglContext(hien, ctx)
        }
    }
}
