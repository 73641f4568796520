package com.selvalio.ags.ui.wellness

import android.content.SharedPreferences
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Last value stored as sent for this sensor on the given day, or null if none was stored.
private fun lastSent(webidNow: String, openDay: String, spHealth: SharedPreferences, src: HealthSource): Int? {
    val k = HealthSend.sentSensorKey(webidNow, src, openDay)
    // Checked first because getInt needs a default, so a stored 0 would otherwise look the same as
    // no value.
    return if (spHealth.contains(k)) spHealth.getInt(k, 0) else null
}

@Composable
fun PulseDot(size: Dp) {
    val t = rememberInfiniteTransition(label = "pulse")
    // Scale runs 0.55 to 1 over 750 ms, then back, so one full pulse takes 1.5 s.
    val pulse by t.animateFloat(
        initialValue = 0.55f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(750), RepeatMode.Reverse),
        label = "pulseScale"
    )
    Box(
        Modifier
            .size(size)
            .scale(pulse)
            .background(Color.Red, CircleShape)
            .border(1.dp, Color.White.copy(alpha = 0.9f), CircleShape)
    )
}
