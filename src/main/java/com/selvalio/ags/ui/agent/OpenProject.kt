package com.selvalio.ags.ui.agent

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ProjectManCenter

/** Opens the project through ProjectManCenter under the key "p:<id>". */
private suspend fun openProject(
    ctx: Context,
    p: AGSProject,
    t: ConvTarget,
    session: AGSSession,
) {
    // The key is "p:" plus the project id, so id 42 gives "p:42".
    ProjectManCenter.open(ctx, "p:${p.id}", t, session)
}
