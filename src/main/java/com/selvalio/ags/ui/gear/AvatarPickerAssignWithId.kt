/*
 * Returns a suspend action that, once invoked, assigns the icon's id to the key via
 * AGSIcons.assign.
 */
package com.selvalio.ags.ui.gear

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSIcons

internal fun AvatarPickerAssignWithId(
    session: AGSSession,
    context: Context,
    key: String,
    icon: AGSIcons.Icon,
): suspend () -> Unit = AvatarPickerAssignWithId@{
    AGSIcons.assign(session, context, key, icon.id)
}
