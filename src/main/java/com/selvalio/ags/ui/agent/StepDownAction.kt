/*
 * Moves a node one step down through store.step; only when the store reports a move does it tap
 * and expand the parent.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.ProjectManNode
import com.selvalio.ags.data.TP
import com.selvalio.ags.data.TreeProjectStore

// 把节点向下移动一步。
internal class StepDownAction(
    private val store: TreeProjectStore,
    private val node: ProjectManNode,
    private val tap: () -> Unit,
    private val open: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (store.step(node.key, TP.Dir.DOWN)) {
            tap()
            // 移动后展开该节点的父节点，确保其可见
            store.tree.value.nodes.firstOrNull { it.key == node.key }?.par?.let {
                open.value = open.value + it
            }
        }
    }
}
