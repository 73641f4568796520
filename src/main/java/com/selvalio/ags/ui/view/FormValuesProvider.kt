/*
 * Builds the form's value map on demand from the live text, picked, other-text and flag maps, plus
 * the current field list and system flag.
 */
package com.selvalio.ags.ui.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Collects the current form values from the given state holders. */
internal class FormValuesProvider(
    private val text: SnapshotStateMap<String, String>,
    private val picked: SnapshotStateMap<String, Set<String>>,
    private val otherText: SnapshotStateMap<String, String>,
    private val flags: SnapshotStateMap<String, Boolean>,
    private val fieldsState: MutableState<List<FormField>>,
    private val systemState: MutableState<Boolean>,
) : () -> Map<String, Any?> {
    /**
     * fieldsState and systemState are read on every call, so the map always follows the latest
     * field list, while the snapshot maps are passed as they are.
     */
    override fun invoke(): Map<String, Any?> =
        formValues(text, picked, otherText, flags, fieldsState.value, systemState.value)
}
