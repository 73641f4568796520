package com.selvalio.ags.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Màu đèn nhấn khi bấm. */
private val Accent = Color(0xFF0A84FF)

/**
 * Nút bấm: lúc đè thì rung nhẹ, hiện đèn và co lại; lúc nhả thì đèn tắt dần, nút nở về cỡ cũ.
 */
@Composable
fun Pressable(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scaleWhenPressed: Float = 0.84f,
    content: @Composable () -> Unit,
) {
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val lit = remember { Animatable(0f) }    // bóng: 1 lúc đè → 0 sau khi nhả
    val scale = remember { Animatable(1f) }  // nút bấm lõm lại rồi nổi lên
    val haptic = LocalHapticFeedback.current

    // Keyed on pressed, so each change cancels the running block: a new press cuts short a pending
    // fade, and a release stops the shrink mid-spring.
    LaunchedEffect(pressed) {
        if (pressed && enabled) {
            Haptics.tap(haptic)
            lit.snapTo(1f)   // hiện đèn NGAY lúc đè — trước khi thả
            scale.animateTo(scaleWhenPressed, spring(dampingRatio = 0.5f, stiffness = 400f))
        } else if (lit.value > 0f) {
            delay(220)       // đèn nán lại một chút rồi mới tắt
            lit.animateTo(0f, spring(dampingRatio = 0.5f, stiffness = 400f))
            // Runs after the fade finishes, so the button stays shrunk until the light is fully
            // off.
            scale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 400f))
        }
    }

    // At lit 1 the highlight is 0.32 alpha. Default indication is off, so this highlight replaces
    // the ripple.
    Box(
        modifier = modifier
            .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
            .clip(RoundedCornerShape(10.dp))
            .background(Accent.copy(alpha = lit.value * 0.32f))
            .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick),
    ) { content() }
}

/** Bóng bấm nháy cho một hàng, kèm xử lý chạm qua clickable. */
@Composable
fun Modifier.rowPressable(onClick: () -> Unit, enabled: Boolean = true): Modifier {
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val lit = remember { Animatable(0f) }
    val haptic = LocalHapticFeedback.current
    LaunchedEffect(pressed) {
        // Rows never scale, only light up, and fade later (280 ms) to a fainter 0.22 alpha.
        if (pressed && enabled) { Haptics.select(haptic); lit.snapTo(1f) }
        else if (lit.value > 0f) { delay(280); lit.animateTo(0f) }
    }
    return this
        .background(Accent.copy(alpha = lit.value * 0.22f))
        .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
}
