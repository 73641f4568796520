package com.selvalio.ags.ui.gear

// Maps a grid index to the content type of the item at that index.
fun AvatarPickerItemContentType(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
): ((Int) -> Any?) = { index -> contentType(items[index]) }
