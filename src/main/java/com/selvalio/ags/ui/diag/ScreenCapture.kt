/*
 * Copies an Activity window's current pixels into a bitmap with PixelCopy and writes them as a PNG
 * under the cache directory on a background thread. It reports the file, or null on any failure,
 * to the callback on the main thread.
 */
package com.selvalio.ags.ui.diag

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File

/**
 * Chụp khung hình HIỆN TẠI của 1 Activity -> File PNG tạm (null nếu lỗi),
 * dùng PixelCopy rồi ghi file trên luồng nền.
 */
internal object ScreenCapture {

    fun capture(activity: Activity, done: (File?) -> Unit) {
        runCatching {
            val win = activity.window
            val v = win.decorView
            // A window that is not laid out yet has zero size, so the capture reports null.
            if (v.width <= 0 || v.height <= 0) return done(null)
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(win, bmp, { rc ->
                if (rc != PixelCopy.SUCCESS) return@request done(null)
                Thread {
                    val f = runCatching {
                        // Each capture gets its own nanoTime-named folder, so repeated captures
                        // don't overwrite man-hinh.png.
                        val dir = File(activity.cacheDir, "bugshot-${System.nanoTime()}").apply { mkdirs() }
                        val out = File(dir, "man-hinh.png")
                        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        out
                    }.getOrNull()
                    Handler(Looper.getMainLooper()).post { done(f) }
                }.start()
            }, Handler(Looper.getMainLooper()))
        }.onFailure { done(null) }
    }
}
