/*
 * Composable slot that draws the project's avatar at 24 dp from the icon AGSIcons returns for its
 * id, with an outlined Build icon given to AvatarOr as fallback content.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.selvalio.ags.data.AGSIcons
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.AvatarOr

internal class ProjectAvatar(
    private val p: AGSProject,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            val s = AGSIcons.project(p.id)
            AvatarOr(s, 24.dp) {
                Icon(Icons.Outlined.Build, contentDescription = null)
            }
    }
}
