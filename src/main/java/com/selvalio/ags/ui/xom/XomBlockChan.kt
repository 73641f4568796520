package com.selvalio.ags.ui.xom

import android.content.Context
import android.view.View

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.ui.Haptics
import com.selvalio.ags.ui.diag.AppToast

/** Chặn tác giả của một mục qua [XomApi.block]; rung nhẹ, báo toast rồi gọi onDone(m, true). */
internal suspend fun blockChan(ctx: Context, session: com.selvalio.ags.auth.AGSSession, m: XomMuc, view: View, onDone: (XomMuc, Boolean) -> Unit, onError: (String) -> Unit) {
    try {
        // The haptic tap, toast and onDone run only if block returns without throwing; any
        // exception goes to onError with a fallback message.
        XomApi.block(ctx, session, m.box, m.loai, m.id)
        Haptics.tap(view)
        AppToast.show("Đã chặn ${m.author}")
        onDone(m, true)
    } catch (e: Exception) { onError(e.message ?: "Không chặn được người dùng.") }
}
