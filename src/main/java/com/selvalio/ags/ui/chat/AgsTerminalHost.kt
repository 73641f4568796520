/*
 * A View that holds terminal settings and callback slots; its setters only store values, and its
 * grid queries return null or a fixed number.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import android.view.View

/**
 * STUB biên dịch: mọi thân hàm ở đây là NO-OP.
 */
class AgsTerminalHost(context: Context) : View(context) {
    @JvmField var followBottom: Boolean = true
    fun setFollowBottom(on: Boolean) { followBottom = on }

    /**
     * Starts at 13 sp and changes only through setFontSp.
     */
    private var _fontSp: Float = 13f
    val fontSp: Float
        get() = _fontSp

    var lastCols: Int = 0
    var lastRows: Int = 0

    var onGridChanged: ((cols: Int, rows: Int) -> Unit)? = null
    var onUserScrolledUp: (() -> Unit)? = null
    var onTypedBytes: ((ByteArray) -> Unit)? = null

    fun setFontSp(sp: Float) { _fontSp = sp }
    fun saveFontSp() {}
    /**
     * Returns null for any font size, so virtualTerminalSize is null as well.
     */
    fun mobileGrid(fontSp: Float = _fontSp): Pair<Int, Int>? = null
    fun measureGrid(): Pair<Int, Int>? = null
    /** Cột × hàng đang dùng (cùng [mobileGrid]). */
    val virtualTerminalSize: Pair<Int, Int>? get() = mobileGrid()
    /**
     * Returns 28 whatever minColumns is passed.
     */
    fun maxFontSp(minColumns: Int = TermGridMath.MIN_COLUMNS): Float = 28f
    fun requestTerminalFocus() {}
    fun releaseTerminalFocus() {}
    fun applyComposeSize(w: Int, h: Int) {}
    fun writeOutput(bytes: ByteArray, isSnapshot: Boolean) {}
    fun applyColumns(cols: Int) {}
}
