/*
 * Binds one mention row to a pick callback as a no-argument action; each invocation passes that
 * same row to onPick.
 */
package com.selvalio.ags.ui.chat

private class PickMentionAction(private val onPick: (MentionRow) -> Unit, private val row: MentionRow) : () -> Unit { override fun invoke() = onPick(row) }
