package com.selvalio.ags.debug

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Kéo bong bóng đổi vị trí và giữ trong vùng màn hình. */
internal suspend fun PointerInputScope.dragBubble(maxW: Float, bubblePx: Float, oyShown: Float, maxH: Float, ox: MutableFloatState, oy: MutableFloatState) = detectDragGestures { change, drag ->
                            change.consume()
                            // The upper bound is floored at 0 because coerceIn throws when max <
                            // min; e.g. maxW 1080, bubblePx 160 keeps x within 0..920.
                            ox.floatValue = (ox.floatValue + drag.x).coerceIn(0f, (maxW - bubblePx).coerceAtLeast(0f))
                            // Y accumulates this event's delta onto the current offset,
                            // then clamped like x.
                            oy.floatValue = (oy.floatValue + drag.y).coerceIn(0f, (maxH - bubblePx).coerceAtLeast(0f))
                        }
