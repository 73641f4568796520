/*
 * Wraps a history row and the screen's state as a no-argument callback that passes them, with the
 * row's history entry, to fileViewerScreenOpenHistory.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import kotlinx.coroutines.CoroutineScope

internal class HistoryOpenAction(
    private val row: LeftRow,
    private val conv: Int?,
    private val scope: CoroutineScope,
    private val mockMode: Boolean,
    private val opening: MutableState<Long>,
    private val openError: MutableState<String?>,
    private val target: ConvTarget,
    private val ctx: Context,
    private val session: AGSSession,
    private val showLeft: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The row is cast to LeftRow.Hist on every call, so this action must only be built for
        // history rows; any other row type throws ClassCastException.
        fileViewerScreenOpenHistory(
            conv,
            scope,
            mockMode,
            opening,
            openError,
            target,
            ctx,
            session,
            showLeft,
            (row as LeftRow.Hist).it,
        )
    }
}
