/*
 * Supplies one shared close-icon lambda drawn in white at 80% opacity. Unlike the icons elsewhere
 * in this package, it sets a content description, so screen readers announce it as the close
 * action.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val closeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "Đóng",
        tint = Color.White.copy(alpha = 0.8f))
}
