/*
 * Binds a left-panel row and its close context into a no-argument callback that passes the row's
 * tab to fileViewerScreenCloseTab.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget

internal class LeftTabCloseAction(
    private val row: LeftRow,
    private val haptic: HapticFeedback,
    private val convKey: String,
    private val mockMode: Boolean,
    private val ctx: Context,
    private val session: AGSSession,
    private val target: ConvTarget,
) : Function0<Unit> {
    override fun invoke() {
        // The row is cast to LeftRow.Tab when invoked, so any other row type throws
        // ClassCastException.
        fileViewerScreenCloseTab(
            haptic,
            convKey,
            mockMode,
            ctx,
            session,
            target,
            (row as LeftRow.Tab).tab,
        )
    }
}
