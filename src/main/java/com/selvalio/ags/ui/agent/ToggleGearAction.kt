/*
 * Toggles a row's gear menu through gearKey, which names at most one row.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.ProjectManNode

// 切换节点 ⚙️ 配置菜单的开关。
internal class ToggleGearAction(
    private val tap: () -> Unit,
    private val gearOn: Boolean,
    private val node: ProjectManNode,
    private val gearKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        tap()
        // Uses gearOn captured at construction; setting this key replaces any other row's menu.
        gearKey.value = if (gearOn) null else node.key
    }
}
