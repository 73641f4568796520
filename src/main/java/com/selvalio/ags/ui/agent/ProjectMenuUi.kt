package com.selvalio.ags.ui.agent

import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Draws one dropdown menu entry with a test tag, a leading icon, a label and an optional trailing icon.
@Composable
private fun MenuRow(
    name: String,
    text: String,
    icon: ImageVector,
    enabled: Boolean = true,
    trailing: ImageVector? = null,
    onClick: () -> Unit
) {
    // When disabled, the whole row is faded to 0.42 alpha and clicks are blocked. Icons have no
    // content description, so only the label is announced. A null trailing leaves the trailing
    // slot empty.
    DropdownMenuItem(
        modifier = Modifier
            .testTag(name)
            .alpha(if (enabled) 1f else 0.42f),
        text = { Text(text) },
        enabled = enabled,
        leadingIcon = { Icon(icon, null, Modifier.size(18.dp)) },
        trailingIcon = trailing?.let { { Icon(it, null, Modifier.size(18.dp)) } },
        onClick = onClick
    )
}
