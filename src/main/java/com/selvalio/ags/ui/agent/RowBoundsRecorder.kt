/*
 * Stores a row's window top and bottom under its node key each time layout coordinates arrive, so
 * the hit-testing in dragToReorder sees current positions.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import com.selvalio.ags.data.ProjectManNode

// 记录节点行在窗口坐标中的 top/bottom 到 rowBounds，供拖拽时命中测试。
internal class RowBoundsRecorder(
    private val rowBounds: SnapshotStateMap<String, Pair<Float, Float>>,
    private val node: ProjectManNode,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        val b = coords.boundsInWindow()
        // Each call overwrites the pair for this key; nothing here removes entries.
        rowBounds[node.key] = b.top to b.bottom
    }
}
