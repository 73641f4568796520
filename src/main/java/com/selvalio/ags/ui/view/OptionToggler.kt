/*
 * Binds toggle to one row, so a caller only passes the option string to flip. The row's field,
 * picked map, haptics, undo map and every input a draft save needs are forwarded from the holders
 * captured at construction.
 */
package com.selvalio.ags.ui.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Toggles an option of the row's field. */
internal class OptionToggler(
    private val row: ShownFormRow,
    private val picked: SnapshotStateMap<String, Set<String>>,
    private val haptic: HapticFeedback,
    private val undo: SnapshotStateMap<String, UndoState>,
    private val mockMode: Boolean,
    private val scope: CoroutineScope,
    private val fieldsState: MutableState<List<FormField>>,
    private val systemState: MutableState<Boolean>,
    private val draftJobState: MutableState<Job?>,
    private val text: SnapshotStateMap<String, String>,
    private val otherText: SnapshotStateMap<String, String>,
    private val flags: SnapshotStateMap<String, Boolean>,
    private val client: HostClient,
    private val path: String,
) : (String) -> Unit {
    /**
     * Unlike DraftSaver, this passes the MutableState holders themselves rather than their values,
     * so toggle reads them whenever it needs to. The field is taken from row.f at call time.
     */
    override fun invoke(opt: String) = toggle(
        picked, haptic, undo, mockMode, scope, fieldsState, systemState, draftJobState, text, otherText, flags, client, path, row.f, opt,
    )
}
