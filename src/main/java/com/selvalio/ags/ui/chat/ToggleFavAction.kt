/*
 * Wraps one record's star toggle as a no-argument callback, holding the favourite store, lists,
 * API, haptics, coroutine scope and toast state until the tap happens.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback

import kotlinx.coroutines.CoroutineScope

/** Star toggle — delegates to [toggleFav] with the record's id. */
internal class ToggleFavAction(
    private val record: PromptRecord,
    private val favIds: SnapshotStateList<Int>,
    private val favs: PromptFavStore,
    private val haptic: HapticFeedback,
    private val mockMode: Boolean,
    private val scopeIo: CoroutineScope,
    private val records: SnapshotStateList<PromptRecord>,
    private val favRecords: SnapshotStateList<PromptRecord>,
    private val api: PromptApi,
    private val toast: MutableState<String?>,
) : () -> Unit {
    /**
     * The record's id is read at call time and passed after the held state, so each call toggles
     * that one id.
     */
    override fun invoke() = promptHistorySheetToggleFav(favIds, favs, haptic, mockMode, scopeIo, records, favRecords, api, toast, record.id)
}
