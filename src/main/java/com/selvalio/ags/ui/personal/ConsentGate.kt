package com.selvalio.ags.ui.personal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A single consent gate — "if already consented run-immediately else store-pending".
 *
 * Holds a single `pending: (() -> Unit)?` slot, not a list: a second [guard] call
 * while one is pending simply overwrites it.
 */
class ConsentGate(
  private val isConsented: () -> Boolean,
  private val save: () -> Unit,
) {
  /**
   * This is Compose state, so readers recompose when an action becomes pending or is cleared.
   */
  var pending: (() -> Unit)? by mutableStateOf(null)
    private set
  private var declineMsg = ""

  /**
   * @return false when already consented (caller proceeds immediately, nothing stored);
   *   true when a sheet must be shown first (stored as [pending], for [agree] to run).
   */
  fun guard(declineMessage: String, action: () -> Unit): Boolean {
    if (isConsented()) return false
    // Overwritten on each guard, so decline returns the latest caller's message.
    declineMsg = declineMessage
    pending = action
    return true
  }

  /** Persist acceptance and run the stored action. No-op when nothing is pending. */
  fun agree() {
    val a = pending ?: return
    // Cleared before running, so the same action cannot run twice and a pending action set from
    // inside it survives.
    pending = null
    save()
    a()
  }

  /** Clear the pending action without running it; returns the decline message to show. */
  fun decline(): String {
    pending = null
    return declineMsg
  }
}
