package com.selvalio.ags.ui.gear

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSIcons

// Assigns the icon to the key through the picker's busy runner.
internal fun AvatarPickerRunAssign(
    session: AGSSession,
    context: Context,
    key: String,
    icon: AGSIcons.Icon,
    runBusy: (suspend () -> Unit) -> Unit,
): () -> Unit = AvatarPickerRunAssign@{
    // The assignment is handed to runBusy unstarted; runBusy decides when it runs.
    runBusy(AvatarPickerAssignWithId(session, context, key, icon))
}
