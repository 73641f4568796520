/*
 * Provides a shared close icon as a stored composable lambda.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Unlike icons without a content description, this one can be announced by screen readers, and it
 * is tinted white at 80 percent alpha.
 */
internal val closeIcon: @Composable (() -> Unit) = { ->
  Icon(Icons.Default.Close, contentDescription = "Đóng", tint = Color.White.copy(alpha = 0.8f))
}
