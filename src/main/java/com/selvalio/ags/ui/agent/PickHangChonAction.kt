/*
 * Wraps a HangChon as a no-argument callable that passes its fields to onPick.
 */
package com.selvalio.ags.ui.agent

internal class PickHangChonAction(
    private val onPick: (String, Int, String, String, Boolean) -> Unit,
    private val h: HangChon
) : () -> Unit {
    override fun invoke() { onPick(h.may, h.conv, h.title, h.agentId, h.dangChay) }
}
