package com.selvalio.ags.ui.view

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

// Hides the right panel when it is swiped right by more than 40dp.
private suspend fun PointerInputScope.detectRightPanelDrag(showRight: MutableState<Boolean>) {
    // Sums signed deltas, so a swipe that goes left then back right counts only its net rightward
    // travel.
    var dx = 0f
    detectHorizontalDragGestures(
        onDragStart = { dx = 0f },
        onDragEnd = { if (dx > 40.dp.toPx()) showRight.value = false },
        onHorizontalDrag = { _, delta -> dx += delta },
    )
}
