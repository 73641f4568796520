/*
 * Click handler that asks the store to move a node one step left, running tap only when the step
 * succeeds.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.ProjectManNode
import com.selvalio.ags.data.TP
import com.selvalio.ags.data.TreeProjectStore

internal class TreeProjectStepLeft(
    private val store: TreeProjectStore,
    private val node: ProjectManNode,
    private val tap: () -> Unit,
    private val openState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val from = node
        if (store.step(from.key, TP.Dir.LEFT)) {
            tap()
            // The node is found again by key after the step, so par is its parent after the move;
            // a missing node or null parent leaves openState unchanged.
            val to = store.tree.value.nodes.firstOrNull { it.key == from.key }
            to?.par?.let { par -> openState.value = openState.value + par }
        }
    }
}
