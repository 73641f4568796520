package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope

/** Chạm / kéo để tua: báo vị trí x (theo density), wPt và đã thả tay hay chưa. */
suspend fun PointerInputScope.tuaPointerInput(
    tua: (relXPt: Double, wPt: Double, dangTha: Boolean) -> Unit,
    wPt: Double,
) {
    awaitEachGesture {
        val dn = awaitFirstDown()
        // Pixels divided by density give dp, e.g. x = 300 at density 2.0 reports 150.
        tua(dn.position.x.toDouble() / density, wPt, false)
        while (true) {
            val e = awaitPointerEvent()
            // An event with no changes ends the gesture without ever reporting dangTha = true.
            val c = e.changes.firstOrNull() ?: break
            if (!c.pressed) {
                tua(c.position.x.toDouble() / density, wPt, true)
                break
            }
            tua(c.position.x.toDouble() / density, wPt, false)
            // Only drag moves are consumed; the release event is left unconsumed.
            c.consume()
        }
    }
}
