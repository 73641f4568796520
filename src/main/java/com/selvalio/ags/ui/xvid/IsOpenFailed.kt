package com.selvalio.ags.ui.xvid

/** True nếu gọi mo() ném lỗi.
 */
fun isOpenFailed(hp: AgsvSuaAPI): Boolean =
    try {
        // The return value of mo() is ignored; only whether it throws decides the result.
        hp.mo()
        false
    } catch (e: Throwable) {
        true
    }
