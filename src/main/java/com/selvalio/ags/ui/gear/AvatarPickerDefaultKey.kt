package com.selvalio.ags.ui.gear

// Yields no value for any item.
val AvatarPickerDefaultKey: (Any?) -> Nothing? = { null }
