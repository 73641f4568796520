/*
 * Provides a plain close text label, typed to run inside a button's RowScope.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val closeLabel: @Composable (RowScope.() -> Unit) = { ->
  Text("Đóng")
}
