/*
 * Returns a suspend action that deletes the icon by its id through AGSIcons.remove, running only
 * when invoked.
 */
package com.selvalio.ags.ui.gear

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSIcons

internal fun AvatarPickerRemoveIcon(
    session: AGSSession,
    context: Context,
    icon: AGSIcons.Icon,
): suspend () -> Unit = AvatarPickerRemoveIcon@{
    AGSIcons.remove(session, context, icon.id)
}
