/*
 * Fetches an item's thumbnail on the IO dispatcher and caches it by id, skipping ids already
 * cached and returning when no host is set.
 */
package com.selvalio.ags.ui.xvid

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadThumbnail(
    item: AgsvKQTim,
    thumbs: MutableState<Map<String, Bitmap>>,
    host: MutableState<AgsvSuaAPI?>
) {
    if (thumbs.value[item.id] != null) return
    host.value ?: return
    val bm = withContext(Dispatchers.IO) {
        host.value!!.xvidThumb(item.id)
    }
    // Null results are not cached, so a later call retries.
    if (bm != null) thumbs.value = thumbs.value + (item.id to bm)
}
