package com.selvalio.ags.ui.gear

import androidx.compose.runtime.MutableState

import com.selvalio.ags.data.AGSIcons

// Opens the context menu for the given icon.
internal fun AvatarPickerMenuSelect(
    menuFor: MutableState<String?>,
    icon: AGSIcons.Icon,
): () -> Unit = AvatarPickerMenuSelect@{
    // Holds a single id, so opening this menu replaces any other open one.
    menuFor.value = icon.id
}
