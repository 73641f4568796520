/*
 * Click handler for one prompt record that can be passed wherever a no-argument callback is
 * expected, since it is a () -> Unit. On invoke it calls promptHistorySheetToggleFav with the
 * captured stores, scope and state, and passes only the record's id.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

internal class FavoriteToggle(
    private val r: PromptRecord,
    private val favIds: SnapshotStateList<Int>,
    private val favs: PromptFavStore,
    private val haptic: HapticFeedback,
    private val mockMode: Boolean,
    private val scopeIo: CoroutineScope,
    private val records: SnapshotStateList<PromptRecord>,
    private val favRecords: SnapshotStateList<PromptRecord>,
    private val api: PromptApi,
    private val toastState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        promptHistorySheetToggleFav(favIds, favs, haptic, mockMode, scopeIo, records, favRecords, api, toastState, r.id)
    }
}
