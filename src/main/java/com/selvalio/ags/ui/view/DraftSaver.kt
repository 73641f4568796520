/*
 * Wraps saveDraft as a function of one Boolean, so callers such as UndoRecorder and UndoRestorer
 * can start a save by passing only `now`. Every other input comes from the mode flag, scope,
 * client, path and state holders captured at construction.
 */
package com.selvalio.ags.ui.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Saves the form draft; `now` is passed on to [saveDraft]. */
internal class DraftSaver(
    private val mockMode: Boolean,
    private val scope: CoroutineScope,
    private val fieldsState: MutableState<List<FormField>>,
    private val systemState: MutableState<Boolean>,
    private val draftJobState: MutableState<Job?>,
    private val text: SnapshotStateMap<String, String>,
    private val picked: SnapshotStateMap<String, Set<String>>,
    private val otherText: SnapshotStateMap<String, String>,
    private val flags: SnapshotStateMap<String, Boolean>,
    private val client: HostClient,
    private val path: String,
) : (Boolean) -> Unit {
    /**
     * The two MutableState values are read on each call, not at construction, so every save sees
     * the current field list and system flag. The lambda lets saveDraft write a new draft job back
     * into draftJobState.
     */
    override fun invoke(now: Boolean) = saveDraft(
        mockMode, scope, client, path, systemState.value, fieldsState.value, text, picked, otherText, flags,
        draftJobState.value, { draftJobState.value = it }, now,
    )
}
