/*
 * Records a field's current values for undo, applies its default, gives haptic feedback and then
 * saves the draft at once. It works with UndoRestorer through the shared undo map, keyed by field
 * name.
 */
package com.selvalio.ags.ui.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Remembers the field's current values for undo, fills it in, then saves the draft at once. */
internal class UndoRecorder(
    private val undo: SnapshotStateMap<String, UndoState>,
    private val row: ShownFormRow,
    private val text: SnapshotStateMap<String, String>,
    private val picked: SnapshotStateMap<String, Set<String>>,
    private val otherText: SnapshotStateMap<String, String>,
    private val haptic: HapticFeedback,
    private val mockMode: Boolean,
    private val scope: CoroutineScope,
    private val fieldsState: MutableState<List<FormField>>,
    private val systemState: MutableState<Boolean>,
    private val draftJobState: MutableState<Job?>,
    private val flags: SnapshotStateMap<String, Boolean>,
    private val client: HostClient,
    private val path: String,
) : () -> Unit {
    override fun invoke() {
        // Absent entries are stored as nulls, which UndoRestorer later turns into removals. Any
        // earlier snapshot for this field is overwritten, so only one undo step is kept per field.
        undo[row.f.name] = UndoState(text[row.f.name], picked[row.f.name], otherText[row.f.name])
        // The snapshot above has to be taken before putDefault changes picked and text.
        putDefault(row.f, picked, text)
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // A fresh DraftSaver is built on each call, so it reads the state values as they are now,
        // and `now = true` is passed to it.
        DraftSaver(mockMode, scope, fieldsState, systemState, draftJobState, text, picked, otherText, flags, client, path)(true)
    }
}
