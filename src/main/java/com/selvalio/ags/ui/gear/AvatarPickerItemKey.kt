package com.selvalio.ags.ui.gear

// Maps a grid index to the key of the item at that index.
fun AvatarPickerItemKey(
    key: (Any?) -> Any,
    items: List<Any?>,
): (Int) -> Any = { index -> key(items[index]) }
