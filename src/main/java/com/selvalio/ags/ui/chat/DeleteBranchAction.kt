/*
 * Runs the removal mode chosen by Cach on a memory branch, driving the caller's busy and error
 * state around the suspend call. On success it gives a long-press haptic and then calls onDone.
 * Any exception's message goes to setErr, and busy is reset in finally either way.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Thi hành cách xoá nhánh đã chọn; xong thì rung và gọi onDone, lỗi thì báo qua setErr. */
internal suspend fun deleteBranchAction(
    m: MemoryTreeModel,
    topic: MemTopic,
    cach: Cach,
    destId: String,
    setBusy: (Boolean) -> Unit,
    setErr: (String?) -> Unit,
    haptic: HapticFeedback,
    onDone: () -> Unit,
) {
    // Clears the previous error before the new attempt.
    setBusy(true); setErr(null)
    try {
        when (cach) {
            Cach.Thung -> {
                // Moving to trash needs a known trashId; without one a MemEditError is thrown and
                // its message reaches setErr.
                val t = m.trashId ?: throw MemEditError("Chưa có thùng Đã xoá")
                m.reparentBranch(topic.id, t)
            }
            Cach.Chuyen -> {
                // An empty destId means no receiving branch was picked, so the model is not
                // touched.
                if (destId.isEmpty()) throw MemEditError("Chọn nhánh nhận")
                m.reparentBranch(topic.id, destId)
            }
            Cach.Gop -> {
                if (destId.isEmpty()) throw MemEditError("Chọn nhánh nhận")
                m.mergeBranch(topic.id, destId)
            }
            Cach.XoaHan -> m.hardDeleteBranch(topic.id)
        }
        // Reached only if the chosen model call returned without throwing.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onDone()
    } catch (e: Exception) {
        // e.message can be null, in which case setErr receives null.
        setErr(e.message)
    } finally { setBusy(false) }
}
