package com.selvalio.ags.ui.view

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

// Hides the left panel when it is swiped left by more than 40dp.
internal suspend fun PointerInputScope.detectLeftPanelDrag(showLeft: MutableState<Boolean>) {
    // Net travel of the current swipe, reset at drag start so one gesture never carries into the
    // next.
    var dx = 0f
    detectHorizontalDragGestures(
        onDragStart = { dx = 0f },
        onDragEnd = { if (dx < -40.dp.toPx()) showLeft.value = false },
        onHorizontalDrag = { _, delta -> dx += delta },
    )
}
