/*
 * Loads an image file into a mutable, upright bitmap, draws the editor's marks onto it at full
 * resolution, optionally crops the result, and saves it as PNG. Mark coordinates arrive normalized
 * to 0..1 and are scaled per axis, while sizes and line widths are given in thousandths of the
 * image's longer edge. Censor marks are drawn in a first pass, from the untouched source, before
 * every other mark. The loading and censor helpers return null instead of throwing.
 */
package com.selvalio.ags.ui.chat.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.media.ExifInterface
import com.selvalio.ags.ui.chat.ImageCompress
import java.io.File
import kotlin.math.max

/** Android Canvas rendering of the model onto the full-resolution image. */
internal object EditorRender {
    /**
     * Decodes in two passes: the first reads only the bounds, and the second is downsampled so the
     * longer edge lands near maxEdge. It returns null on any failure.
     */
    fun load(file: File, maxEdge: Int = 3000): Bitmap? {
        return runCatching {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, opts)
            // A non-positive width means the bounds pass could not read the file as an image.
            if (opts.outWidth <= 0) return null
            val o = BitmapFactory.Options().apply {
                inSampleSize = ImageCompress.sampleSize(opts.outWidth, opts.outHeight, maxEdge)
                inMutable = true
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val bmp = BitmapFactory.decodeFile(file.path, o) ?: return null
            // bake the EXIF orientation in.
            val tag = ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val (deg, mirror) = ImageCompress.orientationSteps(tag)
            // With no rotation or mirroring needed, the result is still an ARGB_8888 mutable copy,
            // which Canvas drawing requires.
            if (deg == 0 && !mirror) return bmp.copy(Bitmap.Config.ARGB_8888, true) // mutable
            val m = Matrix().apply {
                // The post order applies the rotation first and then a horizontal flip in the
                // rotated frame.
                if (deg != 0) postRotate(deg.toFloat())
                if (mirror) postScale(-1f, 1f)
            }
            Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true).also {
                // createBitmap can hand back the same instance when the matrix changes nothing, so
                // the source is recycled only when a new bitmap was made.
                if (it !== bmp) bmp.recycle()
            }
        }.getOrNull()
    }

    /** Writes the bitmap as PNG; false on any failure. */
    fun savePng(bmp: Bitmap, out: File): Boolean = runCatching {
        // PNG is lossless, so the quality argument of 100 has no effect.
        out.outputStream().use { stream -> bmp.compress(Bitmap.CompressFormat.PNG, 100, stream) }
    }.getOrDefault(false)

    fun typeface(font: Int): Typeface {
        // The index is clamped, so an out-of-range font selects the first or last palette entry.
        val f = EditorPalette.textFonts[font.coerceIn(0, EditorPalette.textFonts.lastIndex)]
        return Typeface.create(f.second, Typeface.BOLD)
    }

    fun shapePath(kind: Int, r: Rc): Path = Path().apply {
        // Kind 1 is an oval drawn straight from the rect. Every other kind is built from the
        // command list.
        if (kind == 1) { addOval(RectF(r.l, r.t, r.r, r.b), Path.Direction.CW); return@apply }
        EditorLogic.shapeCmds(kind, r).forEach {
            when (it) {
                is Cmd.Move -> moveTo(it.p.x, it.p.y)
                is Cmd.Line -> lineTo(it.p.x, it.p.y)
                is Cmd.Cubic -> cubicTo(it.c1.x, it.c1.y, it.c2.x, it.c2.y, it.p.x, it.p.y)
                is Cmd.Arc -> arcTo(RectF(it.cx - it.r, it.cy - it.r, it.cx + it.r, it.cy + it.r), it.startDeg, it.sweepDeg, false)
                Cmd.Close -> close()
            }
        }
    }

    fun strokePaint(color: Int, lw: Float, dash: Int): Paint {
        val st = EditorLogic.shapeStyle(dash, lw)
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; style = Paint.Style.STROKE; strokeWidth = lw
            strokeJoin = Paint.Join.ROUND; strokeCap = if (st.roundCap) Paint.Cap.ROUND else Paint.Cap.BUTT
            // A null interval list leaves the stroke solid.
            st.intervals?.let { pathEffect = DashPathEffect(it.toFloatArray(), 0f) }
        }
    }

    // ── full model -> Canvas ──
    private fun px(r: Rc, w: Int, h: Int) = RectF(r.l * w, r.t * h, r.r * w, r.b * h)

    fun render(src: Bitmap, marks: List<Mark>, crop: Rc?): Bitmap {
        val w = src.width; val h = src.height
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        val cv = Canvas(out)
        // Sizes are in thousandths of the longer edge. A 3000×2000 image gives a scale of 3.
        val scale = max(w, h) / 1000f

        // Censor pieces are sampled from src rather than out, so overlapping censors don't
        // compound and later marks stay unblurred on top of them.
        for (m in marks) if (m is Mark.Censor) {
            val r = px(m.rect, w, h)
            // The drawing offset is truncated to whole pixels, which matches the integer origin
            // censorPiece crops from.
            censorPiece(src, r, m.pixel, m.strength)?.let { cv.drawBitmap(it, r.left.toInt().toFloat(), r.top.toInt().toFloat(), null) }
        }
        for (m in marks) when (m) {
            is Mark.Text -> {
                val rr = px(m.rect, w, h)
                val pt = m.size.toFloat() * max(w, h) / 1000f
                // A negative bg index means no background box.
                if (m.bg >= 0) cv.drawRoundRect(rr, pt * 0.2f, pt * 0.2f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = EditorPalette.colors[m.bg]; style = Paint.Style.FILL
                })
                val tp = android.text.TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = EditorPalette.colors[m.color]; textSize = pt; typeface = typeface(m.font)
                }
                // Half a point-size of the box width is kept for padding, and the result stays at
                // least 1 because the layout needs a positive width.
                val inW = maxOf(1, (rr.width() - pt * 0.5f).toInt())
                val lay = android.text.StaticLayout.Builder.obtain(m.text, 0, m.text.length, tp, inW)
                    .setAlignment(android.text.Layout.Alignment.ALIGN_NORMAL).build()
                // The translate supplies the same padding: 0.25 pt on the left and 0.15 pt on top.
                cv.save(); cv.translate(rr.left + pt * 0.25f, rr.top + pt * 0.15f); lay.draw(cv); cv.restore()
            }
            is Mark.Shape -> {
                val rr = px(m.rect, w, h)
                val lw = EditorLogic.shapeLine(m.width) * max(w, h) / 1000f
                val path = shapePath(m.kind, Rc(rr.left, rr.top, rr.width(), rr.height()))
                if (m.fill >= 0) cv.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = EditorPalette.colors[m.fill]; style = Paint.Style.FILL })
                cv.drawPath(path, strokePaint(EditorPalette.colors[m.stroke], lw, m.dash))
            }
            is Mark.Cross -> {
                val lw = EditorLogic.crossLine(m.width) * max(w, h) / 1000f
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = EditorPalette.colors[m.color]; style = Paint.Style.STROKE; strokeWidth = lw; strokeCap = Paint.Cap.ROUND }
                // Each segment endpoint is normalized, so x scales by the width and y by the
                // height.
                EditorLogic.crossSegments(m.quad).forEach { (a, b) -> cv.drawLine(a.x * w, a.y * h, b.x * w, b.y * h, p) }
            }
            is Mark.Arrow -> {
                // The arrowhead size is 14 units, so it is 42 px on a scale of 3.
                val ah = 14f * scale
                val pts = EditorLogic.arrowShape(Pt(m.a.x * w, m.a.y * h), Pt(m.b.x * w, m.b.y * h), ah)
                val arrowPath = Path().apply { moveTo(pts[0].x, pts[0].y); for (i in 1 until pts.size) lineTo(pts[i].x, pts[i].y); close() }
                cv.drawPath(arrowPath, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(184, 5, 5); style = Paint.Style.FILL })
                cv.drawPath(arrowPath, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(191, 255, 255, 255); style = Paint.Style.STROKE; strokeWidth = 2f * scale })
            }
            is Mark.Number -> {
                val rad = 22f * scale
                val cx = m.at.x * w; val cy = m.at.y * h
                cv.drawCircle(cx, cy, rad, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 59, 48); style = Paint.Style.FILL })
                cv.drawCircle(cx, cy, rad, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 3f * scale })
                val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = rad * 1.15f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textAlign = Paint.Align.CENTER }
                // Ascent is negative, so this offset centers the digits vertically on cy.
                cv.drawText(m.n.toString(), cx, cy - (tp.descent() + tp.ascent()) / 2, tp)
            }
            is Mark.Censor -> Unit
        }

        if (crop == null) return out
        // Crop bounds are rounded to pixels and then clipped to the image.
        val rect = android.graphics.Rect(Math.round(crop.l * w), Math.round(crop.t * h), Math.round(crop.r * w), Math.round(crop.b * h))
        rect.intersect(0, 0, w, h)
        // A crop that clips to nothing falls back to the uncropped render.
        return if (rect.width() < 1 || rect.height() < 1) out
        else Bitmap.createBitmap(out, rect.left, rect.top, rect.width(), rect.height())
    }

    /** Blur or pixelate one censored rect of the source image. */
    fun censorPiece(src: Bitmap, r: RectF, pixel: Boolean, strength: Double): Bitmap? = runCatching {
        // The origin is clamped inside the bitmap, and the size is clamped to at least 1 and no
        // further than the bitmap's edge.
        val x = r.left.toInt().coerceIn(0, src.width - 1); val y = r.top.toInt().coerceIn(0, src.height - 1)
        val w = r.width().toInt().coerceIn(1, src.width - x); val h = r.height().toInt().coerceIn(1, src.height - y)
        val region = Bitmap.createBitmap(src, x, y, w, h)
        val edge = max(w, h).toFloat()
        if (pixel) {
            // Cell size grows with strength. On a 400 px edge with strength 0 that gives 10 px
            // cells, so the piece shrinks to 40 px wide and is scaled back up without filtering,
            // which leaves hard blocks.
            val cells = max(4f, edge * (0.025f + 0.225f * strength.toFloat()))
            val small = Bitmap.createScaledBitmap(region, max(1, (w / cells).toInt()), max(1, (h / cells).toInt()), false)
            Bitmap.createScaledBitmap(small, w, h, false)
        } else {
            // Filtered down- and upscaling gives a blur. On a 400 px edge with strength 1, block
            // is 88, the divisor is 44, and the intermediate is 9 px wide.
            val block = max(2f, edge * (0.02f + 0.2f * strength.toFloat()))
            val down = Bitmap.createScaledBitmap(region, max(1, (w / (block / 2f)).toInt()), max(1, (h / (block / 2f)).toInt()), true)
            Bitmap.createScaledBitmap(down, w, h, true)
        }
    }.getOrNull()
}
