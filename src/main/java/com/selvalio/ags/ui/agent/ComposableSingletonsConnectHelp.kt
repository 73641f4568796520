/*
 * Holds a reusable composable lambda for a row label that pairs a small cloud icon with bold text.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Runs in RowScope so the caller's Row lays out the 16dp icon and the text side by side; the
 * leading spaces in the string make the gap between them.
 */
internal val connectRemotelyLabel: @Composable (RowScope.() -> Unit) = { ->
  Icon(Icons.Default.Cloud, contentDescription = null, modifier = Modifier.size(16.dp))
  Text("  Kết nối qua đường từ xa", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}
