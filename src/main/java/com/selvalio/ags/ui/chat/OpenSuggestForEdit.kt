/*
 * Runs suggestTempCopyTask for the suggestion and the caller's temp file on the IO dispatcher; on
 * success the temp file is published to editShotState, otherwise a toast message is set.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openSuggestForEdit(
    temp: File,
    ctx: Context,
    sg: Suggest,
    editShotState: MutableState<File?>,
    toastState: MutableState<String?>
) {
    val ok = withContext(Dispatchers.IO) { suggestTempCopyTask(ctx, sg, temp) }
    // On failure editShotState keeps its previous value.
    if (ok) {
        editShotState.value = temp
    } else {
        toastState.value = "Không mở được ảnh để sửa."
    }
}
