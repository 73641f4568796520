package com.selvalio.ags.ui.gear

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSIcons

// Clears the icon assigned to the given key.
internal fun AvatarPickerAssign(
    session: AGSSession,
    context: Context,
    key: String,
): suspend () -> Unit = AvatarPickerAssign@{
    // Runs only when the returned lambda is invoked; building it assigns nothing.
    AGSIcons.assign(session, context, key, null)
}
