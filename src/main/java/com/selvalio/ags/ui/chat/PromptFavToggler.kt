/*
 * Wraps one prompt record and the sheet's shared favourite state into a no-argument callback, so a
 * row can trigger the toggle without holding those references itself. Each call hands everything
 * to promptHistorySheetToggleFav.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

/** Bật/tắt yêu thích cho bản ghi `r`. */
class PromptFavToggler(
    private val r: PromptRecord,
    private val favIds: SnapshotStateList<Int>,
    private val favs: PromptFavStore,
    private val haptic: HapticFeedback,
    private val mockMode: Boolean,
    private val scopeIo: CoroutineScope,
    private val records: SnapshotStateList<PromptRecord>,
    private val favRecords: SnapshotStateList<PromptRecord>,
    private val api: PromptApi,
    private val toast: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        // Only the record's id is passed, not the record, so the helper works from the id against
        // the shared lists.
        promptHistorySheetToggleFav(
            favIds,
            favs,
            haptic,
            mockMode,
            scopeIo,
            records,
            favRecords,
            api,
            toast,
            r.id,
        )
    }
}
