package com.selvalio.ags.ui.xvid

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import androidx.media3.common.util.GlUtil
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

/**
 * Dựng khung xem trước: kết quả giữ theo khóa trong một bảng tối đa [CHO] khóa (ít dùng nhất rơi trước),
 * tối đa 2 việc nặng chạy cùng lúc, và một luồng GL riêng cho [hinh].
 */
object AgsvXemTruoc {
    private const val CHO = 800
    private var may: AgsvFxMay? = null
    // Bảng theo thứ tự truy cập: vượt CHO khóa thì bỏ khóa lâu không dùng nhất.
    private val dem = object : LinkedHashMap<String, List<Bitmap>>(64, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, List<Bitmap>>) = size > CHO
    }
    // Tối đa 2 cú nặng chạy song cùng lúc.
    private val hang = Semaphore(2)
    // Một luồng GL riêng: ngữ cảnh EGL gắn với luồng tạo ra nó.
    private val gl = Executors
        .newSingleThreadExecutor { Thread(it, "agsv-xem-truoc-gl") }
        .asCoroutineDispatcher()

    /** Tra/Đào khóa: lần 2+ KHÔNG chạm cú nặng. Lỗi hoặc kết quả rỗng thì trả rỗng và không ghi bảng. */
    suspend fun lay(khoa: String, dung: suspend () -> List<Bitmap>): List<Bitmap> {
        // Reads take the lock too, because a get on an access-order map reorders its entries.
        synchronized(dem) { dem[khoa] }?.let { return it }
        // Waiting here bounds concurrent builds to two; the lookup above holds the lock only
        // briefly and never across a build.
        hang.acquire()
        return try {
            synchronized(dem) { dem[khoa] }?.let { return it }   // kẻ trước vừa dựng xong
            // A thrown build counts as empty. Empty results are not stored, so a later call with
            // the same key builds again.
            runCatching { dung() }.getOrDefault(emptyList()).also { khung ->
                if (khung.isNotEmpty()) synchronized(dem) { dem[khoa] = khung }
            }
        } finally { hang.release() }
    }

    private fun kiemGl() {
        // This only runs on the single GL thread, so the context is created once and stays current
        // there.
        if (may != null) return
        val tv = GlUtil.getDefaultEglDisplay()
        val cx = GlUtil.createEglContext(tv)
        GlUtil.createFocusedPlaceholderEglSurface(cx, tv)
        may = AgsvFxMay()
    }

    /** Một hình qua chuỗi bước GL của [h]: giải sRGB ở bước đầu, mã hóa lại sRGB ở bước cuối. */
    suspend fun hinh(src: android.graphics.Bitmap, h: AgsvHinh.Canh): List<android.graphics.Bitmap> = kotlinx.coroutines.withContext(gl) {
        kiemGl()
        val w = src.width; val ht = src.height
        // Lật dọc khi nạp vào texture và lật lại sau khi đọc điểm ảnh ra.
        val lat = android.graphics.Matrix().apply { postScale(1f, -1f) }
        // Flipped copy because GL texture rows start at the bottom.
        val tv = GlUtil.createTexture(android.graphics.Bitmap.createBitmap(src, 0, 0, w, ht, lat, false))
        val tr = GlUtil.createTexture(w, ht, false)
        val fb = GlUtil.createFboForTexture(tr)
        val buoc = AgsvFxMay.canh(h, 0.5, 15, w, ht)
        // First step linearizes sRGB. Last step divides by alpha (floored at 0.0001 so zero alpha
        // doesn't divide by zero), encodes, re-multiplies, and writes alpha 1.0.
        may!!.chay(tv, w, ht,
            listOf(AgsvFxMay.Buoc(
                "void main() { vec4 p = texture2D(uTex, v); vec3 c = p.rgb; c = vec3(" +
                "c.r <= 0.04045 ? c.r/12.92 : pow((c.r+0.055)/1.055, 2.4), " +
                "c.g <= 0.04045 ? c.g/12.92 : pow((c.g+0.055)/1.055, 2.4), " +
                "c.b <= 0.04045 ? c.b/12.92 : pow((c.b+0.055)/1.055, 2.4)); gl_FragColor = vec4(c, p.a); }")) +
                buoc + AgsvFxMay.Buoc(
                "float m(float l) { l = clamp(l, 0.0, 1.0); return l <= 0.0031308 ? l*12.92 " +
                ": 1.055*pow(l, 1.0/2.4) - 0.055; } void main() { vec4 p = texture2D(uTex, v); " +
                "float a = max(p.a, 0.0001); vec3 c = p.rgb/a; gl_FragColor = vec4(clamp(vec3(m(c.r), " +
                "m(c.g), m(c.b))*a, 0.0, 1.0), 1.0); }"), fb)
        // 4 bytes per RGBA pixel: 1920×1080 needs 8,294,400 bytes.
        val buf = java.nio.ByteBuffer.allocateDirect(w * ht * 4).order(java.nio.ByteOrder.nativeOrder())
        android.opengl.GLES20.glBindFramebuffer(android.opengl.GLES20.GL_FRAMEBUFFER, fb)
        android.opengl.GLES20.glReadPixels(0, 0, w, ht, android.opengl.GLES20.GL_RGBA,
            android.opengl.GLES20.GL_UNSIGNED_BYTE, buf)
        android.opengl.GLES20.glBindFramebuffer(android.opengl.GLES20.GL_FRAMEBUFFER, 0)
        // GL objects are freed on every call; only the program in may persists.
        GlUtil.deleteFbo(fb); GlUtil.deleteTexture(tr); GlUtil.deleteTexture(tv)
        val bm = android.graphics.Bitmap.createBitmap(w, ht, android.graphics.Bitmap.Config.ARGB_8888)
        // Copy starts from position 0.
        bm.copyPixelsFromBuffer(buf.rewind())
        // Flip back, since glReadPixels returns the bottom row first.
        listOf(android.graphics.Bitmap.createBitmap(bm, 0, 0, w, ht, lat, false))
    }

    /** n khung chuyển cảnh từ [a] sang [b] theo AgsvTrans, trên nền đen. */
    fun chuyen(a: Bitmap, b: Bitmap, id0: String, n: Int = 8): List<Bitmap> {
        // Frames take b's size; a is stretched to fit.
        val kieu = AgsvTrans.giai(id0); val W = b.width.toFloat(); val H = b.height.toFloat(); val out = ArrayList<Bitmap>()
        for (i in 0 until n) {
            // Progress runs (i+1)/(n+1): with n=8 that is 1/9 to 8/9, so no frame is pure a or
            // pure b.
            val de = AgsvTrans.de((i + 1).toDouble() / (n + 1))
            val khung = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
            val c = Canvas(khung); c.drawColor(Color.BLACK); val dich = RectF(0f, 0f, W, H)
            c.save()
            if (kieu == "truot") c.translate((W * -de).toFloat(), 0f)   // trượt: ảnh cũ lùi sang trái
            c.drawBitmap(a, null, dich, null); c.restore()
            val g = AgsvTrans.geom(kieu, de, 1.0)
            c.save()
            // Clip applies only for values in [0,1); others draw b uncropped.
            if (g.clip >= 0.0 && g.clip < 1.0) c.clipRect(0f, 0f, (W * g.clip).toFloat(), H)
            c.translate((W * g.dx).toFloat(), 0f)
            // Scale and rotate happen around the frame centre.
            c.translate(W / 2f, H / 2f); c.scale(g.scale.toFloat(), g.scale.toFloat()); c.rotate(Math.toDegrees(g.rot).toFloat())
            c.translate(-W / 2f, -H / 2f)
            c.drawBitmap(b, null, dich, Paint().apply { alpha = (255 * g.a.coerceIn(0.0, 1.0)).toInt() }); c.restore()
            out.add(khung)
        }
        return out
    }

    /**
     * Khung xem trước 192×108 cho một lớp chữ tại các thời điểm [ts] (thiếu thì dùng 1.5).
     * [style]/[anim] khác null thì ghi đè kiểu của lớp.
     */
    fun chu(e: AgsvEngine, style: String?, anim: String?, ts: List<Double?>, item: JSONObject?): List<Bitmap> {
        // Copy through text so item is never changed; null becomes an empty object.
        val spec = JSONObject((item ?: JSONObject()).toString())
        val raw = spec.optString("t")
        val an = AgsvChonLuoiLogic.rutGon(raw)
        spec.put("t", an.ifEmpty { "Xin chào" })
        // Đặt chữ giữa khung với cỡ cố định.
        spec.put("x", 0.5).put("y", 0.5).put("neo", "c").put("co", 0.18).put("to", 1.0).put("opa", 1.0).put("loai", "chu")
        // Bỏ các khóa thời gian, nguồn và hiệu ứng của lớp gốc.
        listOf("cu", "tu", "den", "t0", "t1", "spans", "goc", "canh", "don_vi", "tre", "kf")
            .forEach { spec.remove(it) }
        // No parsed layer means no frames.
        val g = AgsvChuCanh.docGhi(listOf(spec)).firstOrNull() ?: return emptyList()
        if (style != null) g.style = style
        if (anim != null) g.anim = anim
        // Chữ tối thì dùng nền sáng, ngược lại nền tối.
        val sang = AgsvMau.color(g.mau).let { c ->
            (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255 < 0.30
        }
        val sp = AgsvChuCanh.Spec(null, null, 0.0, 0.0, null, null,
            null, 5.0, 0.0, lop = listOf(g))
        val phong = if (sang) "#e8e8ee" else "#1b1f2a"
        return ts.map { dd ->
            val b = Bitmap.createBitmap(192, 108, Bitmap.Config.ARGB_8888)
            val c = Canvas(b); c.drawColor(AgsvMau.color(phong))
            // Lỗi khi vẽ chữ thì vẫn giữ khung nền.
            try { e.veChu(c, g, sp, dd ?: 1.5, 192, 108) } catch (_: Throwable) { }
            b
        }
    }

    /** Nền chuyển màu chéo từ [c1] sang [c2], cỡ [w]×[h]. */
    fun mau(c1: Int, c2: Int, w: Int, h: Int): Bitmap {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); val c = Canvas(b)
        // Runs from top-left to bottom-right; CLAMP holds the end colours.
        val lg = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), c1, c2, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), Paint().apply { shader = lg })
        return b
    }
}
