package com.selvalio.ags.net

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget

/** Gửi chế độ cập nhật lên host, trả về phản hồi thô. */
internal suspend fun datCheDoErrCoroutine(appCtx: Context, sess: AGSSession, t: ConvTarget, body: String): String? =
    HostClient(appCtx, sess, t).rawPostSlow("api/updates/che-do", body, 20)
