package com.selvalio.ags.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Visual/interaction gate. When the session cannot call the server, its
 * controls are rendered dimmed and swallow taps, and the session's gate reason
 * (if any) is shown as a small caption underneath.
 */
@Composable
fun ServerGated(
    session: AGSSession,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val ok = session.canCallServer
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .alpha(if (ok) 1f else 0.4f),
        ) {
            content()
            // The overlay follows content() so it is drawn above it and gets touches first;
            // matchParentSize keeps it the content's size without enlarging the Box.
            if (!ok) {
                // Swallow every touch so nothing underneath is actionable.
                Box(
                    Modifier
                        .matchParentSize()
                        .pointerInput(Unit) {
                            awaitPointerEventScope {
                                // Loops until the pointerInput coroutine is cancelled, which
                                // happens once ok turns true and the overlay leaves composition.
                                while (true) {
                                    awaitPointerEvent().changes.forEach { it.consume() }
                                }
                            }
                        },
                )
            }
        }
        if (!ok) {
            // A null gate reason adds no caption, so only the dimming shows.
            session.gateReason?.let { reason ->
                Text(
                    reason,
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                )
            }
        }
    }
}
