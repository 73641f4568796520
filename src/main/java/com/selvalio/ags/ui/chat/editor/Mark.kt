/*
 * Defines the closed set of annotation kinds the image editor can place. Each kind carries its own
 * geometry and styling. UndoHistory keeps them in an ordered list, appends with add and swaps one
 * by index with replaceMark.
 */
package com.selvalio.ags.ui.chat.editor

sealed class Mark {
    data class Censor(val rect: Rc, val pixel: Boolean, val strength: Double) : Mark()
    data class Number(val at: Pt, val n: Int) : Mark()
    data class Arrow(val a: Pt, val b: Pt) : Mark()
    data class Cross(val quad: List<Pt>, val width: Double, val color: Int) : Mark()
    data class Shape(val rect: Rc, val kind: Int, val fill: Int, val stroke: Int, val dash: Int, val width: Double) : Mark()
    data class Text(val rect: Rc, val text: String, val color: Int, val bg: Int, val size: Double, val font: Int) : Mark()
}
