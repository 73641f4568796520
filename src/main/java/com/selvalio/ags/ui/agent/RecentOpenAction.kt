/*
 * No-argument callback that runs tap first, then opens the stored chat.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.RecentChat

class RecentOpenAction(
    private val tap: () -> Unit,
    private val onOpen: (RecentChat) -> Unit,
    private val r: RecentChat,
) : () -> Unit {

    override fun invoke() { tap(); onOpen(r) }
}
