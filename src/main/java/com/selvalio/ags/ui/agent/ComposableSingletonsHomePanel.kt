/*
 * Keeps menu and action icons and labels as stored composable lambdas, so callers reuse the same
 * instances instead of building new ones each composition. The settings and remove entries come as
 * label and icon pairs, and the remove pair uses the theme's error color.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Takes the tint from its caller and passes it to AssetIcon along with the asset file name and an
 * 18dp size.
 */
internal val recentFolderIcon: @Composable (Color) -> Unit = @Composable { color: Color ->
  AssetIcon("recent-folder.svg", 18.dp, color)
}

internal val settingsLabel: @Composable (() -> Unit) = { ->
  Text("Cấu hình")
}

internal val settingsIcon: @Composable (() -> Unit) = { ->
  Icon(Icons.Default.Settings, contentDescription = null, modifier = Modifier.size(18.dp))
}

internal val removeFromTabLabel: @Composable (() -> Unit) = { ->
  Text("Bỏ khỏi tab", color = MaterialTheme.colorScheme.error)
}

/**
 * Reads the error color from MaterialTheme during composition, so the tint follows the active
 * theme.
 */
internal val removeFromTabIcon: @Composable (() -> Unit) = { ->
  Icon(Icons.Default.RemoveCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
}

/**
 * Unlike the settings and remove icons, this icon has a content description and a fixed white
 * tint.
 */
internal val addComputerIcon: @Composable (() -> Unit) = { ->
  Icon(Icons.Default.Add, contentDescription = "Thêm máy tính", modifier = Modifier.size(18.dp), tint = Color.White)
}
