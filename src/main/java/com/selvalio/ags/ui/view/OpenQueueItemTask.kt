package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.UIQueueItem
import com.selvalio.ags.data.ViewItem
import com.selvalio.ags.net.UIQueueSync
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block used when opening a history entry in the file viewer:
 * opens the given queue item through [UIQueueSync].
 */
internal class OpenQueueItemTask(
    private val item: UIQueueItem,
    private val target: ConvTarget,
    private val ctx: Context,
    private val session: AGSSession,
    private val position: Int,
) {
    /**
     * Forwards all five constructor values to open unchanged; position is not range-checked here,
     * so open receives it as given.
     */
    suspend operator fun invoke(scope: CoroutineScope): ViewItem =
        UIQueueSync.open(
            item,
            target,
            ctx,
            session,
            position,
        )
}
