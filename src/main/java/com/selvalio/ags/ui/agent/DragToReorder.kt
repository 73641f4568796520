/*
 * Turns a long-press drag on a tree row into a move. At drag start a running Y is centred on the
 * dragged row's recorded bounds. Each drag delta shifts that Y and hit-tests it against rowBounds
 * to set hoverKey. At drag end draggingKey and hoverKey are handed to store.drop, and both keys
 * are cleared on end and on cancel.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputScope
import com.selvalio.ags.data.ProjectManNode
import com.selvalio.ags.data.TreeProjectStore

// 长按后拖拽节点行：拖动时按手指所在行更新 hoverKey，
// 松手时把拖动的节点（draggingKey）放到悬停的目标节点（hoverKey）处。
internal suspend fun PointerInputScope.dragToReorder(
    tap: () -> Unit,
    node: ProjectManNode,
    rowBounds: SnapshotStateMap<String, Pair<Float, Float>>,
    draggingKey: MutableState<String?>,
    visible: List<ProjectManNode>,
    store: TreeProjectStore,
    hoverKey: MutableState<String?>,
    open: MutableState<Set<String>>,
) {
    // Finger Y in window coordinates; for example, a row at 100..160 starts it at 130, and a drag
    // of +50 gives 180, which hits a row at 160..220; with no recorded bounds it starts at 0.
    var curY = 0f
    detectDragGesturesAfterLongPress(
        onDragStart = {
            tap(); draggingKey.value = node.key
            curY = rowBounds[node.key]?.let { (it.first + it.second) / 2f } ?: 0f
        },
        onDragEnd = {
            val srcKey = draggingKey.value; val dstKey = hoverKey.value
            draggingKey.value = null; hoverKey.value = null
            if (srcKey == null || dstKey == null || srcKey == dstKey) return@detectDragGesturesAfterLongPress
            val dst = visible.firstOrNull { it.key == dstKey } ?: return@detectDragGesturesAfterLongPress
            // dst 是项目：放入其下；否则以 dst 的父节点和 dst 为目标位置
            val ok = if (dst.isProject) store.drop(srcKey, dst.key, null)
            else store.drop(srcKey, dst.parentKey, dst.key)
            if (ok) {
                // Feedback and expansion happen only when the store reports a successful drop; a
                // false result changes nothing here.
                tap()
                // 放入项目后展开该项目，直接看到放进去的节点
                if (dst.isProject) open.value = open.value + dst.key
            }
        },
        onDragCancel = { draggingKey.value = null; hoverKey.value = null },
        onDrag = { change, drag ->
            change.consume()
            curY += drag.y
            // 命中测试：用拖动增量累加 Y，跟随手指；命不中任何已记录的行时 hoverKey 置空
            val target = rowBounds.entries.firstOrNull { curY in it.value.first..it.value.second }?.key
            hoverKey.value = target
        },
    )
}
