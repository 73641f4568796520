package com.selvalio.ags.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.selvalio.ags.chat.ComposerDraft

/** Lifecycle: gỡ observer + flush nháp lần cuối khi effect bị huỷ. */
class LifecycleDisposer(
    private val owner: Lifecycle,
    private val lo: LifecycleEventObserver,
    private val draft: ComposerDraft
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so no lifecycle event can run during or after the final
        // flush.
        owner.removeObserver(lo)
        // Lưu nháp ngay lần cuối.
        draft.flushNow()
    }
}
