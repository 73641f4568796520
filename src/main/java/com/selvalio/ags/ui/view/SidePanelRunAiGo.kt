package com.selvalio.ags.ui.view

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.QNEdit
import com.selvalio.ags.net.QNoteFull

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Chạy AI cho ghi chú (tóm tắt hoặc gắn tags) rồi lưu kết quả:
 *  lưu được thì tải lại danh sách, không được thì báo toast. */
internal suspend fun sidePanelRunAiGo(
    isTomTat: Boolean, busy: MutableState<String?>, ctx: Context, sess: AGSSession, target: ConvTarget,
    src: String, toast: MutableState<String?>, n: QNoteFull, scope: CoroutineScope,
    agsNotesGoMock: Boolean, seedNotesEmpty: Boolean, seedNotesMedia: Boolean, seedNotesMore: Boolean,
    rbLoad: MutableState<Boolean>, rbMsg: MutableState<String?>, notes: MutableState<List<QNoteFull>>,
    nextBefore: MutableState<Long?>,
) {
    // The busy label is set before the IO call so the panel shows progress for the whole AI
    // request.
    busy.value = if (isTomTat) "AI đang tóm tắt…" else "AI đang gắn tags…"
    val out = withContext(Dispatchers.IO) { runAiAskOutput(ctx, sess, target, isTomTat, src) }
    // Busy is cleared before the blank check, so an empty answer still removes the label before
    // the toast appears.
    busy.value = null
    // Tag output is reshaped by QNEdit.tagsLine, while summary text is saved exactly as returned.
    val result = if (isTomTat) out else QNEdit.tagsLine(out)
    // A blank result returns without saving, so an empty AI answer never overwrites the note.
    if (result.isBlank()) { toast.value = "AI chưa trả lời được, thử lại sau"; return }
    // Only the save is guarded. The list reloads on success, and a failure shows a toast instead.
    runCatching {
        withContext(Dispatchers.IO) { runAiUpdateBlocks(ctx, sess, n, isTomTat, result) }
    }.onSuccess {
        reload(
            scope, agsNotesGoMock, seedNotesEmpty, seedNotesMedia, seedNotesMore, rbLoad, rbMsg, notes, nextBefore,
            ctx, sess,
        )
    }.onFailure { toast.value = "Chưa lưu được: ${NoteDeleteQueue.friendly(it.message)}" }
}
