package com.selvalio.ags.ui.agent

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ViewOrigin
import com.selvalio.ags.data.ViewerCenter
import com.selvalio.ags.net.UIQueueSync
import com.selvalio.ags.ui.diag.AppToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mở báo cáo tổng kết (bao-cao.html) cho một dự án Agent Code trong viewer.
 * Link được gắn slug của [task]. Không rõ thư mục dự án hoặc tải thất bại
 * thì toast thay vì mở tab rỗng.
 */
object AgsCodeBaoCao {
    fun mo(
        task: AgsCodeTask,
        ctx: Context,
        target: ConvTarget,
        cwd: String?,
        session: AGSSession,
        scope: CoroutineScope,
    ) {
        // A null cwd is passed as empty. If no URL results, toast and stop before launching
        // anything.
        val url = AgsCodeLogic.duongBaoCao(cwd.orEmpty()) ?: run {
            AppToast.show("Không rõ thư mục dự án")
            return
        }
        scope.launch {
            try {
                val open = withContext(Dispatchers.IO) {
                    UIQueueSync.prepare(
                        ctx,
                        session,
                        target,
                        url,
                        "",
                        "Báo cáo",
                    )
                }
                val original = open.origin
                val open2 = when (original) {
                    is ViewOrigin.Remote -> {
                        // Only remote origins get the task slug anchor. The tab at the plain path
                        // is closed so the anchored one replaces it.
                        val anchored = AgsCodeLogic.urlBaoCao(original.url, task.slug)
                        ViewerCenter.closePath(original.path)
                        open.copy(origin = ViewOrigin.Remote(anchored, original.path))
                    }
                    else -> open
                }
                ViewerCenter.open(open2)
                // Success is judged by whether a tab with this key now exists.
                if (ViewerCenter.tabs.none { it.key == open2.key }) {
                    // Tab không mở được: báo lỗi thay vì im lặng.
                    AppToast.show("Không mở được báo cáo")
                    return@launch
                }
                // Set only once the tab is confirmed open.
                ViewerCenter.reportTarget = target
                ViewerCenter.reportTick++
            } catch (_: Exception) {
                // Any failure in prepare or opening lands here and is reported as a missing
                // bao-cao.html.
                AppToast.show("Không mở được báo cáo: chưa có bao-cao.html")
            }
        }
    }
}
