/*
 * Opens one tab directly by handing the tab's target and the session to ProjectManCenter.open,
 * with null as second argument.
 */
package com.selvalio.ags.ui.agent

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ProjectManCenter

/** Mở thẳng một tab. */
internal suspend fun homePanelOpenTab(ctx: Context, t: TabDef, session: AGSSession) {
    ProjectManCenter.open(ctx, null, t.target, session)
}
