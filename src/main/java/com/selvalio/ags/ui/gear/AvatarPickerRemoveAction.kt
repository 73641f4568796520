package com.selvalio.ags.ui.gear

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSIcons

// Closes the menu, then removes the icon through the picker's busy runner.
internal fun AvatarPickerRemoveAction(
    menuFor: MutableState<String?>,
    session: AGSSession,
    context: Context,
    icon: AGSIcons.Icon,
    runBusy: (suspend () -> Unit) -> Unit,
): () -> Unit = AvatarPickerRemoveAction@{
    // Closing first means the menu is gone before runBusy starts the removal, however long it
    // takes.
    menuFor.value = null
    runBusy(AvatarPickerRemoveIcon(session, context, icon))
}
