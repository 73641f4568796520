package com.selvalio.ags.ui.main

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Persisted OTA install message (`installStatus` in the `ags.ota` prefs).
 * Call [staleIfNeeded] when the app returns to the foreground so an "Đã mở…"
 * message that lingers without the update being installed is replaced with
 * "Chưa cài xong".
 */
object OTAInstallStatus {
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    fun load(ctx: Context) {
        val sp = ctx.getSharedPreferences("ags.ota", Context.MODE_PRIVATE)
        // Restores the last message after a process restart; the flow alone is memory-only.
        _message.value = sp.getString("installStatus", null)
    }

    fun post(ctx: Context, msg: String) {
        // The flow is set first so observers update at once, while apply() writes asynchronously.
        _message.value = msg
        ctx.getSharedPreferences("ags.ota", Context.MODE_PRIVATE).edit()
            .putString("installStatus", msg).apply()
    }

    fun clear(ctx: Context) {
        _message.value = null
        ctx.getSharedPreferences("ags.ota", Context.MODE_PRIVATE).edit()
            .remove("installStatus").apply()
    }

    /** Records that the installer was opened for [latest]. */
    fun markOpened(ctx: Context, latest: Int) {
        ctx.getSharedPreferences("ags.ota", Context.MODE_PRIVATE).edit()
            .putInt("openedInstaller", latest)
            .putLong("openedAt", System.currentTimeMillis())
            .apply()
        post(ctx, "Đã mở trình cài — hoàn tất rồi mở lại app")
    }

    fun clearOpened(ctx: Context) {
        ctx.getSharedPreferences("ags.ota", Context.MODE_PRIVATE).edit()
            .remove("openedInstaller").remove("openedAt").apply()
    }

    /**
     * After the app is back in foreground, if we opened the installer a while ago
     * but `current < latest`, the user cancelled / left.
     */
    fun staleIfNeeded(ctx: Context, latest: Int, current: Int): String? {
        // The update is installed: only the two in-progress texts are removed, and other banners
        // such as failures stay.
        if (current >= latest) {
            clearOpened(ctx)
            if (_message.value == "Đã mở trình cài — hoàn tất rồi mở lại app" ||
                _message.value == "Chưa cài xong — bấm lại"
            ) {
                clear(ctx)
            }
            return null
        }
        val sp = ctx.getSharedPreferences("ags.ota", Context.MODE_PRIVATE)
        // No marker (0) or a marker for another version means nothing to mark stale.
        if (sp.getInt("openedInstaller", 0) != latest) return null
        val at = sp.getLong("openedAt", 0L)
        if (at <= 0L) return null // no launch timestamp recorded — do not assume stale
        val age = System.currentTimeMillis() - at
        // Waits 15 000 ms: returning 10 s after opening gives null, returning after 20 s posts the
        // stale message.
        if (age < OTABannerSpec.STALE_AFTER_MS) return null // still inside review window
        val msg = "Chưa cài xong — bấm lại"
        post(ctx, msg)
        return msg
    }
}
