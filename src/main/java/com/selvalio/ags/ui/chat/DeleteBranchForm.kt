/*
 * Applies the removal option in cachState to one topic's branch: move it to the trash, reparent it
 * under a chosen branch, merge it into one, or delete it outright. Busy goes on first and off in
 * finally, and any exception's message goes to setErr.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Xoá nhánh theo cách đã chọn; lỗi hiện qua setErr, busy luôn được tắt. */
internal suspend fun deleteBranch(
    setBusy: (Boolean) -> Unit, setErr: (String?) -> Unit,
    model: MemoryTreeModel, topic: MemTopic,
    haptic: HapticFeedback, onDone: () -> Unit,
    cachState: MutableState<Cach>, destIdState: MutableState<String>,
) { setBusy(true); setErr(null)
    try {
        when (cachState.value) {
            Cach.Thung -> {
                val trash = model.trashId ?: throw MemEditError("Chưa có thùng Đã xoá")
                model.reparentBranch(topic.id, trash)
            }
            Cach.Chuyen -> {
                // Moving and merging need a destination, so an empty id stops here before any
                // model call and the message reaches setErr.
                if (destIdState.value.isEmpty()) throw MemEditError("Chọn nhánh nhận")
                model.reparentBranch(topic.id, destIdState.value)
            }
            Cach.Gop -> {
                if (destIdState.value.isEmpty()) throw MemEditError("Chọn nhánh nhận")
                model.mergeBranch(topic.id, destIdState.value)
            }
            Cach.XoaHan -> model.hardDeleteBranch(topic.id)
        }
        // Reached only when the model call returned without throwing.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onDone()
    } catch (e: Exception) { setErr(e.message) } finally { setBusy(false) }
}
