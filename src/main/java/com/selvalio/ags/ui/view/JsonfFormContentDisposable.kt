/*
 * Runs when the form leaves composition. It reads the draft job, field list and system flag from
 * their states at that moment and hands them to saveDraftOnLeave, along with a lambda that builds
 * the form values from the four state maps. Then it removes the "ma" entry from text.
 */
package com.selvalio.ags.ui.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.Job

/** Khi rời form: lưu nháp qua saveDraftOnLeave rồi bỏ khóa "ma" khỏi [text]. */
internal class JsonfFormContentDisposable(
    private val mockMode: Boolean,
    private val client: HostClient,
    private val path: String,
    private val text: SnapshotStateMap<String, String>,
    private val draftJob: MutableState<Job?>,
    private val fields: MutableState<List<FormField>>,
    private val system: MutableState<Boolean>,
    private val picked: SnapshotStateMap<String, Set<String>>,
    private val otherText: SnapshotStateMap<String, String>,
    private val flags: SnapshotStateMap<String, Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        saveDraftOnLeave(
            draftJob.value,
            fields.value,
            system.value,
            mockMode,
            client,
            path,
        ) {
            // This is a lambda, so fields.value and system.value are read again whenever
            // saveDraftOnLeave invokes it.
            formValues(text, picked, otherText, flags, fields.value, system.value)
        }
        // This runs only after saveDraftOnLeave returns, so values the lambda built during that
        // call still include "ma".
        text.remove("ma")
    }
}
