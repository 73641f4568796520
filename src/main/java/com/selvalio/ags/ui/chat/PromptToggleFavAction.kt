/*
 * Binds one PromptRecord and the sheet's favorite state into a no-argument callback, so a row can
 * toggle its favorite without holding ten separate values itself.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

internal class PromptToggleFavAction(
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
) : () -> Unit {
    override fun invoke() {
        // Only r.id reaches the toggle. records and favRecords are both
        // SnapshotStateList<PromptRecord> and go by position, so swapping them would still
        // compile.
        promptHistorySheetToggleFav(favIds, favs, haptic, mockMode, scopeIo, records, favRecords, api, toast, r.id)
    }
}
