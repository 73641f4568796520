package com.selvalio.ags.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** Cancels the current load job, if there is one, when the effect is disposed. */
class LoadJobDisposer(
    private val loadJobState: MutableState<Job?>,
) : DisposableEffectResult {
    /**
     * With no job stored this does nothing, and the stored reference is never cleared.
     */
    override fun dispose() {
        loadJobState.value?.cancel()
    }
}
