package com.selvalio.ags.ui.tour

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow

/** Đăng ký vị trí 1 chỗ (absolute trong window) và đánh dấu nó đang hiển thị. */
@Composable
fun Modifier.tourAnchor(id: String): Modifier {
    // Keyed on id: a new id removes the old one first.
    DisposableEffect(id) {
        TourEngine.visibleAnchors.add(id)
        onDispose { TourEngine.visibleAnchors.remove(id) }
    }
    return this.onGloballyPositioned {
        // Refreshed on every layout pass; frames stay after dispose.
        TourEngine.anchorFrames[id] = Rect(it.positionInWindow(), Size(it.size.width.toFloat(), it.size.height.toFloat()))
    }
}
