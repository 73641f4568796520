package com.selvalio.ags.ui.gear

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span of the item at that index.
fun AvatarPickerItemSpan(
    span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    items: List<Any?>,
): (LazyGridItemSpanScope.(Int) -> GridItemSpan) = { index -> span(this, items[index]) }
