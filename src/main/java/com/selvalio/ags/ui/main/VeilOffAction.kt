package com.selvalio.ags.ui.main

import com.selvalio.ags.ui.tkd.TietKiemDien

/**
 * Khi kính đã tắt ([veilEnabled] = false), báo [TietKiemDien] tắt lớp che mắt.
 */
public suspend fun veilOffAction(veilEnabled: Boolean) {
    // Only the off state is forwarded; true does nothing here, so enabling the veil is handled
    // elsewhere.
    if (!veilEnabled)
        TietKiemDien.eyeVeilDoi(false)
}
