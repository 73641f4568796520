/*
 * Returns a callback that closes the menu by clearing menuFor.
 */
package com.selvalio.ags.ui.gear

import androidx.compose.runtime.MutableState

internal fun AvatarPickerCloseMenu(
    menuFor: MutableState<String?>,
): () -> Unit = AvatarPickerCloseMenu@{
    menuFor.value = null
}
