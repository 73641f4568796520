/*
 * Saves an edited quick note on the IO dispatcher. On success it closes the editor and reloads the
 * list; on failure it shows a toast. The saving flag is cleared at the end in both cases. The seed
 * and state parameters are only passed through to reload.
 */
package com.selvalio.ags.ui.view

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNBlock
import com.selvalio.ags.net.QNoteFull
import com.selvalio.ags.net.QuickNotesClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lưu ghi chú; thành công thì đóng trình sửa và tải lại, lỗi thì báo toast. */
private suspend fun saveQuickNote(
    mockMode: Boolean,
    ctx: android.content.Context,
    session: AGSSession,
    bl: List<QNBlock>?,
    e: QNoteFull,
    t: String?,
    editing: androidx.compose.runtime.MutableState<QNoteFull?>,
    scope: kotlinx.coroutines.CoroutineScope,
    notesMock: Boolean,
    seedNotesEmpty: Boolean,
    seedNotesMedia: Boolean,
    seedNotesMore: Boolean,
    reloading: androidx.compose.runtime.MutableState<Boolean>,
    err: androidx.compose.runtime.MutableState<String?>,
    notes: androidx.compose.runtime.MutableState<List<QNoteFull>>,
    nextBefore: androidx.compose.runtime.MutableState<Long?>,
    toast: androidx.compose.runtime.MutableState<String?>,
    saving: androidx.compose.runtime.MutableState<Boolean>
) {
    val r = kotlin.runCatching {
        withContext(Dispatchers.IO) {
            // In mock mode nothing is sent, so the save counts as a success and the editor still
            // closes and the list reloads.
            if (mockMode) return@withContext
            val api = QuickNotesClient(ctx, session)
            // Có danh sách khối → updateBlocks; không có → update văn bản phẳng.
            if (bl != null) api.updateBlocks(e.id, bl) else api.update(e.id, t ?: "")
        }
    }
    if (r.isSuccess) {
        editing.value = null
        // Reload runs only after the editor is cleared, so the refreshed list is shown without the
        // edit form.
        reload(scope, notesMock, seedNotesEmpty, seedNotesMedia, seedNotesMore, reloading, err, notes, nextBefore, ctx, session)
    }
    // The failure message goes through NoteDeleteQueue.friendly before being shown.
    r.exceptionOrNull()?.let { toast.value = "Chưa lưu được: " + NoteDeleteQueue.friendly(it.message) }
    // Reset after either outcome, so saving never stays true.
    saving.value = false
}
