/*
 * Click handler that runs the tap callback first, then opens a GearCenter project item.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.TreeProjectStore
import com.selvalio.ags.ui.gear.GearCenter
import com.selvalio.ags.ui.gear.GearItem

internal class TreeProjectOpenProject(
    private val tap: () -> Unit,
    private val project: AGSProject,
    private val store: TreeProjectStore,
) : () -> Unit {
    override fun invoke() {
        tap()
        // The store's target is read on each click, not when the handler is built.
        GearCenter.open(GearItem.Project(project, store.target))
    }
}
