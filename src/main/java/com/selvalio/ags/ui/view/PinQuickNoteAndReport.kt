/*
 * Wraps pinQuickNote so that a failed pin or unpin puts the caller's earlier list back into the
 * notes state and shows a toast.
 */
package com.selvalio.ags.ui.view

/** Ghim/bỏ ghim; lỗi thì khôi phục danh sách cũ và báo toast. */
private suspend fun pinQuickNoteAndReport(
    notesMock: Boolean,
    ctx: android.content.Context,
    session: com.selvalio.ags.auth.AGSSession,
    n: com.selvalio.ags.net.QNoteFull,
    next: Boolean,
    prev: List<com.selvalio.ags.net.QNoteFull>,
    notes: androidx.compose.runtime.MutableState<List<com.selvalio.ags.net.QNoteFull>>,
    toast: androidx.compose.runtime.MutableState<String?>
) {
    runCatching { pinQuickNote(notesMock, ctx, session, n, next) }
        .onFailure {
            // Restores the prev snapshot as given; the list is not reloaded.
            notes.value = prev
            // next true means pin and false means unpin, so the message names the failed action,
            // followed by the exception message.
            toast.value = (if (next) "Không ghim được: " else "Không bỏ ghim được: ") + it.message
        }
}
