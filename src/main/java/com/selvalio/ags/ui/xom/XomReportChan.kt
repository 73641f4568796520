package com.selvalio.ags.ui.xom

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.ui.diag.AppToast

/** Gửi báo cáo một mục qua [XomApi.report]; hiện thông báo server trả về rồi gọi onDone(m, false). */
internal suspend fun reportChan(ctx: Context, session: com.selvalio.ags.auth.AGSSession, m: XomMuc, reason: String, onDone: (XomMuc, Boolean) -> Unit, onError: (String) -> Unit) {
    try {
        // Passes false, where blockChan passes true; skipped if report or the toast throws, which
        // goes to onError instead.
        val tb = XomApi.report(ctx, session, m.box, m.loai, m.id, reason)
        AppToast.show(tb)
        onDone(m, false)
    } catch (e: Exception) { onError(e.message ?: "Không gửi được báo cáo.") }
}
