/*
 * Expands or collapses one row by removing or adding its key in the open set.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.ProjectManNode

// 切换节点的展开/折叠状态。
internal class ToggleNodeOpen(
    private val tap: () -> Unit,
    private val isOpen: Boolean,
    private val node: ProjectManNode,
    private val open: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        tap()
        // Uses isOpen captured at construction, and assigns a new Set so the state change is
        // observed.
        open.value = if (isOpen) open.value - node.key else open.value + node.key
    }
}
