package com.selvalio.ags.ui.xvid

import android.app.Activity
import android.content.Context
import android.util.Log

import java.io.File

/** Chạy AgsvTextGrid với nội dung tệp [cells], ghi ra textgrid.png; lỗi chỉ ghi log. */
fun xvidCloudDsLogGrid(ctx: Context, cells: String) {
    try {
        val grid = File(cells).readText()
        // ctx must be an Activity; otherwise the cast throws and is only logged below.
        AgsvTextGrid.chay((ctx as Activity).assets, grid, File(ctx.filesDir, "textgrid.png"))
    } catch (e: Throwable) {
        Log.w("AgsvTextGrid", "loi", e)
    }
}
