/*
 * Composable settings button for one project row: tapping it asks GearCenter to open a
 * GearItem.Project built from the project and its conversation target.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.gear.GearCenter
import com.selvalio.ags.ui.gear.GearItem

internal class ProjectSettingsButton(
    private val p: AGSProject,
    private val target: ConvTarget,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            // The 40 by 34 dp box gives a larger tap area than the 17 dp icon it centers;
            // clickable sits on the box, so a tap anywhere inside it counts.
            Box(
                modifier = Modifier
                    .size(40.dp, 34.dp)
                    .clickable { GearCenter.open(GearItem.Project(p, target)) },
                contentAlignment = Alignment.Center,
            ) {
                // Muted white tint at 60% alpha; the content description is the accessibility
                // label read for this icon.
                Icon(
                    Icons.Outlined.Settings, contentDescription = "Cấu hình dự án",
                    modifier = Modifier.size(17.dp),
                    tint = Color.White.copy(alpha = 0.60f),
                )
            }
    }
}
