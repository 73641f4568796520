/*
 * Closed set of items GearCenter can open: a conversation with optional extra actions and a tab
 * index, or a project, each carrying a ConvTarget.
 */
package com.selvalio.ags.ui.gear

import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ConvTarget

sealed class GearItem {
    class Conv(val id: Int, val title: String?, val agentId: String?, val projectId: Int?, val target: ConvTarget, val extras: List<GearExtra> = emptyList(), val tab: Int = 0) : GearItem()
    class Project(val project: AGSProject, val target: ConvTarget) : GearItem()
}
