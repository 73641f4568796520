package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Prepares the chosen image for editing off the main thread, then opens it for editing,
 *  or shows a failure toast if that didn't work. */
internal suspend fun openEditShot(temp: File, ctx: Context, sg: Suggest, editShot: MutableState<File?>, toast: MutableState<String?>) {
    // Preparation runs on IO. Only a true result sets editShot, so a file that failed to prepare
    // never reaches the editor.
    val ok = withContext(Dispatchers.IO) { suggestTempCheck(ctx, sg, temp) }
    if (ok) editShot.value = temp else toast.value = "Không mở được ảnh để sửa."
}
