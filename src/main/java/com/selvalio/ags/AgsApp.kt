/*
 * Application entry point that initializes Clock, DebugHub, AgsInbox, AppBackground and
 * HealthSyncManager in that order on the main thread, logs a start line, then launches cleanup on
 * a background coroutine.
 */
package com.selvalio.ags

import android.app.Application
import com.selvalio.ags.chat.AppBackground
import com.selvalio.ags.chat.gotmux.Clock
import com.selvalio.ags.data.AgsInbox
import com.selvalio.ags.debug.CrashCatcher
import com.selvalio.ags.debug.DebugHub
import com.selvalio.ags.ui.view.NoteRecorder
import com.selvalio.ags.ui.wellness.HealthSyncManager
import com.selvalio.ags.util.AgsLog
import com.selvalio.ags.util.SharedCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AgsApp : Application() {

    /**
     * SupervisorJob keeps the scope usable after a failed child, and Dispatchers.IO keeps disk
     * work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        Clock.installAndroid()
        DebugHub.init(this)
        AgsInbox.init(this)
        AppBackground.start(this)
        HealthSyncManager.initApp(this)
        AgsLog.d("AgsApp start 0.4.180 (191)")
        // Việc dọn dẹp nền: gửi crash còn treo, dọn cache, khôi phục bản ghi âm còn sót.
        scope.launch {
            CrashCatcher.flushPending(this@AgsApp)
            SharedCache.clean(this@AgsApp)
            // Only this step swallows its errors; a throw from either call above ends the
            // coroutine before later steps run.
            try { NoteRecorder.recoverLeftovers(this@AgsApp) } catch (_: Throwable) {}
        }
    }
}
