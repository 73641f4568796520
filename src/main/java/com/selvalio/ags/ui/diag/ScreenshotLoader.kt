/*
 * Decodes up to two images and appends each decodable one as a Shot, switching to Main only to
 * mutate the list.
 */
package com.selvalio.ags.ui.diag

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Adds the captured report screen, then the most recent screenshot, to the list on the main thread.
internal suspend fun loadScreenshots(ctx: Context, shots: SnapshotStateList<Shot>) {
    BugReport.screen?.let { f ->
        val bytes = runCatching { f.readBytes() }.getOrNull()
        if (bytes != null) {
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bmp != null) withContext(Dispatchers.Main) { shots.add(Shot(bytes, bmp)) }
        }
    }
    val recentBytes = ctx.recentScreenshot()
    if (recentBytes != null) {
        // Undecodable bytes give a null bitmap and are dropped.
        val bmp = BitmapFactory.decodeByteArray(recentBytes, 0, recentBytes.size)
        if (bmp != null) withContext(Dispatchers.Main) { shots.add(Shot(recentBytes, bmp)) }
    }
}
