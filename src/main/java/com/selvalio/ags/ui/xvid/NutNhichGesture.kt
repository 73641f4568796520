package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Cử chỉ bấm/giữ nút [nhịch]: nhấn đặt nác = 4, giữ lâu tự tăng liên tục tới lúc nhả, nhả thì gửi nác. */
suspend fun AwaitPointerEventScope.nutNhichGesture(
    scope: CoroutineScope,
    gui: (Int) -> Unit,
    nac: MutableIntState,
) {
    awaitFirstDown()
    nac.intValue = 4
    AgsvSuaLab.log("nhich xuong")
    // This runs in the outer scope, not the pointer scope, so it keeps counting until cancelled.
    val job = scope.launch { nutNhichAutoRepeat(nac) }
    while (true) {
        val evt = awaitPointerEvent()
        // The hold ends only once no pointer is still pressed.
        if (evt.changes.none { it.pressed }) break
    }
    job.cancel()
    val n = nac.intValue
    // Reset before sending, so the next press starts fresh.
    nac.intValue = 0
    AgsvSuaLab.log("nhich nac=$n")
    if (n > 0) gui(n)
}
