package com.selvalio.ags.ui.xvid

// Seek mượt: khi đang seek, chỉ giữ vị trí mới nhất và seek tới đó khi lần trước xong
class AgsvSeekMuot(private val seek: (Double, Boolean, () -> Unit) -> Unit) {
    private var cho: Double? = null
    private var dang = false

    fun toi(t: Double, chinhXac: Boolean) {
        // An exact seek is never deferred, even while another seek is running.
        if (dang && !chinhXac) { cho = t; return }   // đang seek → lưu vị trí mới nhất
        cho = null; dang = true
        seek(t, chinhXac) {
            dang = false
            // The pending time is cleared before the replay, so the nested call can queue again.
            // It always replays as non-exact.
            cho?.let { cho = null; toi(it, false) }
        }
    }
}
