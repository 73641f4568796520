/*
 * Path drawing commands: Move, Line and Cubic carry Pt points, Arc uses center, radius and degree
 * angles, and Close ends the path.
 */
package com.selvalio.ags.ui.chat.editor

/** Lệnh vẽ đường: move/line/cubic/arc/close. */
sealed class Cmd {
    data class Move(val p: Pt) : Cmd()
    data class Line(val p: Pt) : Cmd()
    data class Cubic(val c1: Pt, val c2: Pt, val p: Pt) : Cmd()
    data class Arc(val cx: Float, val cy: Float, val r: Float, val startDeg: Float, val sweepDeg: Float) : Cmd()
    object Close : Cmd()
}
