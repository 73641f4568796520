/*
 * Bundles an icon, color and label with a no-argument callback to run.
 */
package com.selvalio.ags.ui.view

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

class NoteAction(
    val icon: ImageVector,
    val color: Color,
    val label: String,
    val run: () -> Unit,
)
