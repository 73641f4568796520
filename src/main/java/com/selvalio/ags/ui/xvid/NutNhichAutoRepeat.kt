package com.selvalio.ags.ui.xvid

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

/** Tăng nác liên tục khi giữ nút [nhịch] (~90ms/bước). */
suspend fun nutNhichAutoRepeat(nac: MutableIntState) {
    // The first step also waits 90ms, so a quick tap adds nothing beyond the press value.
    delay(90L)
    while (true) {
        nac.intValue = nac.intValue + 1
        delay(90L)
    }
}
