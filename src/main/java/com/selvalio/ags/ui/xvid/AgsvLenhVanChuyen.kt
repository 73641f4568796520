package com.selvalio.ags.ui.xvid

/**
 * Vận chuyển một lô lệnh → kết quả gửi.
 */
interface AgsvLenhVanChuyen {
    /** Gửi 1 lệnh batch; trả kết quả gửi. */
    suspend fun gui(b: AgsvLenhBatch): AgsvGuiKQ
}
