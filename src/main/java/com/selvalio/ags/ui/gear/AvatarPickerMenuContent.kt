/*
 * Builds the content of an icon's dropdown menu as a single item. Clicking it closes the menu,
 * then hands the icon's removal to runBusy.
 */
package com.selvalio.ags.ui.gear

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSIcons

// Menu item that removes the icon.
internal fun AvatarPickerMenuContent(
    text: @Composable () -> Unit,
    menuFor: MutableState<String?>,
    session: AGSSession,
    context: Context,
    icon: AGSIcons.Icon,
    runBusy: (suspend () -> Unit) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    val onClick = remember(runBusy, session, context, icon) {
        // Remembered so recompositions reuse the same click lambda until runBusy, session, context
        // or icon changes.
        AvatarPickerRemoveAction(menuFor, session, context, icon, runBusy)
    }
    DropdownMenuItem(
        text = text,
        onClick = onClick,
    )
}
