/*
 * Renders sample text cells into one PNG for visual checking: fonts are loaded first, then each
 * JSON cell is drawn with its own style, animation and time into its own tile of a six-column
 * grid, and finally the bitmap is written out and the style counts are logged.
 */
package com.selvalio.ags.ui.xvid

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log

import java.io.File

import org.json.JSONArray

/**
 * Self-check hinh dung: ve N mau chu ra PNG. chay(assets, cellsJson, out) -
 * cellsJson = [{style, anim, t}] (anim "" = tinh).
 */
object AgsvTextGrid {

    fun chay(assets: AssetManager, cellsJson: String, out: File) {
        AgsvChuNap.dam(assets)
        val arr = JSONArray(cellsJson)
        val cw = 270; val ch = 150; val cols = 6
        // Ceiling division, so a partial last row still gets a tile: 7 cells give (7 + 5) / 6 = 2
        // rows.
        val rows = (arr.length() + cols - 1) / cols
        val bm = Bitmap.createBitmap(cw * cols, ch * rows, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bm)
        cv.drawColor(AgsvMau.color("#1b1f2a"))
        val ve = AgsvChuVe(assets)
        for (i in 0 until arr.length()) {
            val c = arr.getJSONObject(i)
            cv.save()
            cv.clipRect((i % cols) * cw.toFloat(), (i / cols) * ch.toFloat(),
                (i % cols + 1) * cw.toFloat(), (i / cols + 1) * ch.toFloat())
            // Tile centre, so cell 7 sits in column 1, row 1, at (405, 225).
            val d = doubleArrayOf((i % cols) * cw + cw / 2.0, (i / cols) * ch + ch / 2.0)
            ve.ve(cv, "Hai tỉnh Việt", d[0], d[1], 40.0,
                c.optString("style", "thuong"), c.optString("anim", ""),
                (c.opt("t") as? Number)?.toDouble(), "Phudu")
            cv.restore()
        }
        out.outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Log.i("AgsvTextGrid", "textgrid ${arr.length()} ô → $out " +
            "styles=${AgsvChuAnim.du.styles.size} cc=${AgsvChuAnim.du.cc.size} amap=${AgsvChuAnim.du.amap.size}")
    }
}
