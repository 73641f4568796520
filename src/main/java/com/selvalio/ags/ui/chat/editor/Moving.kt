/*
 * Closed set of drag states; every variant carries an Int i, and Arr also holds two points.
 */
package com.selvalio.ags.ui.chat.editor

sealed class Moving {
    data class Arr(val i: Int, val a: Pt, val b: Pt) : Moving()
    data class ArrEnd(val i: Int, val tail: Boolean) : Moving()
    data class Num(val i: Int) : Moving()
}
