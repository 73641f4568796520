package com.selvalio.ags.ui.view

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.ContentScale
import java.io.File

/** Dựng từng trang PDF thành ảnh rộng [width] điểm ảnh; tệp hỏng hoặc lỗi → danh sách rỗng. */
fun loadPdfPages(file: File, width: Int = 1200): List<ImageBitmap> = runCatching {
    val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    val renderer = try { PdfRenderer(fd) } catch (e: Exception) { fd.close(); throw e }
    renderer.use { r ->
        (0 until r.pageCount).map { i ->
            r.openPage(i).use { p ->
                val bmp = Bitmap.createBitmap(width, maxOf(1, width * p.height / maxOf(1, p.width)), Bitmap.Config.ARGB_8888)
                bmp.eraseColor(Color.WHITE)
                p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bmp.asImageBitmap()
            }
        }
    }
}.getOrDefault(emptyList())

/** Một trang PDF, rộng hết khung theo đúng tỉ lệ. */
@Composable
fun PdfPage(page: ImageBitmap) {
    Image(page, null, Modifier.fillMaxWidth().aspectRatio(page.width.toFloat() / page.height), contentScale = ContentScale.FillWidth)
}

/**
 * Một cử chỉ trên danh sách trang: hai ngón chụm để phóng (1–4×) và kéo ngang; một ngón để danh
 * sách tự cuộn. Về 1× thì bỏ độ lệch ngang.
 */
suspend fun AwaitPointerEventScope.handlePdfGesture(scale: MutableFloatState, panX: MutableFloatState) {
    do {
        val ev = awaitPointerEvent()
        if (ev.changes.count { it.pressed } >= 2) {
            scale.floatValue = (scale.floatValue * ev.calculateZoom()).coerceIn(1f, 4f)
            val limit = size.width * (scale.floatValue - 1f) / 2f
            panX.floatValue = (panX.floatValue + ev.calculatePan().x).coerceIn(-limit, limit)
            ev.changes.forEach { it.consume() }
        }
        if (scale.floatValue == 1f) panX.floatValue = 0f
    } while (ev.changes.any { it.pressed })
}
