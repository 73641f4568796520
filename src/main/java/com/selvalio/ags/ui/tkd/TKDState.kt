package com.selvalio.ags.ui.tkd

/** TRẠNG THÁI khối TKD: đang mở (Mo) / nghỉ (Idle). */
sealed class TKDState {
    /**
     * Idle carries no angles; only Mo holds goc and daDat.
     */
    data object Idle : TKDState()
    // goc = mức gốc | daDat = đích đã đặt
    data class Mo(val goc: Double, val daDat: Double) : TKDState()
}
