/*
 * Reverses UndoRecorder for one field by putting the remembered text, picks and other-text back
 * into the live maps. It then drops the snapshot and saves the draft at once with `now = true`.
 */
package com.selvalio.ags.ui.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Restores the field's remembered values, if any, and saves the draft at once. */
internal class UndoRestorer(
    private val undo: SnapshotStateMap<String, UndoState>,
    private val row: ShownFormRow,
    private val text: SnapshotStateMap<String, String>,
    private val picked: SnapshotStateMap<String, Set<String>>,
    private val otherText: SnapshotStateMap<String, String>,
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
        // If the field has no snapshot, nothing changes and no save is made.
        undo[row.f.name]?.let { u ->
            u.text?.let { text[row.f.name] = it } ?: text.remove(row.f.name)
            // A null remembered value removes the key instead of storing null. For example, if
            // picked was absent before the default was applied, the field's selection is dropped
            // entirely.
            u.picked?.let { picked[row.f.name] = it } ?: picked.remove(row.f.name)
            u.other?.let { otherText[row.f.name] = it } ?: otherText.remove(row.f.name)
            // Removing the snapshot makes undo one-shot, so a second call finds nothing and
            // returns early.
            undo.remove(row.f.name)
            // The save runs only after all three maps are restored, so the draft matches the
            // restored state.
            DraftSaver(mockMode, scope, fieldsState, systemState, draftJobState, text, picked, otherText, flags, client, path)(true)
        }
    }
}
