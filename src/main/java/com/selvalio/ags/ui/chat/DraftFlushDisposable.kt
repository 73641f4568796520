package com.selvalio.ags.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.selvalio.ags.chat.ComposerDraft

/**
 * Gỡ observer vòng đời và ép ghi nháp ngay khi rời màn.
 */
internal class DraftFlushDisposable(
  private val owner: Lifecycle, private val lo: LifecycleEventObserver,
  private val draft: ComposerDraft,
) : DisposableEffectResult {
  /**
   * flushNow() writes the draft at once, so text typed just before leaving is kept.
   */
  override fun dispose() { owner.removeObserver(lo); draft.flushNow() }
}
