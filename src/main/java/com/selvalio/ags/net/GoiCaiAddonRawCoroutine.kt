package com.selvalio.ags.net

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget

/** Gửi yêu cầu cài addon theo caiPath(id), trả phản hồi thô; null nếu lỗi. */
private suspend fun goiCaiAddonRawCoroutine(appCtx: Context, sess: AGSSession, t: ConvTarget, id: String, body: String): String? =
    runCatching { HostClient(appCtx, sess, t).rawPostSlow(HostUpdateLogic.caiPath(id), body, 120) }.getOrNull()
