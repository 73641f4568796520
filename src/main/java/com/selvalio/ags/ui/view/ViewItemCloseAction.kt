/*
 * Holds a ViewItem tab and its close context and, when invoked, passes them unchanged to
 * fileViewerScreenCloseTab. It takes the ViewItem directly rather than a row, so no cast is
 * involved.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ViewItem

private class ViewItemCloseAction(
    private val tab: ViewItem,
    private val haptic: HapticFeedback,
    private val convKey: String,
    private val mockMode: Boolean,
    private val ctx: Context,
    private val session: AGSSession,
    private val target: ConvTarget,
) : Function0<Unit> {
    override fun invoke() {
        fileViewerScreenCloseTab(haptic, convKey, mockMode, ctx, session, target, tab)
    }
}
