/*
 * Keeps one shared, observable focus id for tree nodes, and builds prefixed ids for conversation,
 * project and machine nodes.
 */
package com.selvalio.ags.ui.agent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TreeFocus {
    private val _nodeId = MutableStateFlow<String?>(null)
    val nodeId: StateFlow<String?> = _nodeId.asStateFlow()

    /**
     * Blank ids are ignored, so the current focus stays as it was.
     */
    fun flash(id: String) { if (id.isNotBlank()) _nodeId.value = id }
    fun clear() { _nodeId.value = null }

    /**
     * For example, convId("a", 3, 7) gives "tc-a#3-7".
     */
    fun convId(targetKey: String, projectId: Int, convId: Int) = "tc-$targetKey#$projectId-$convId"
    fun projectId(targetKey: String, projectId: Int) = "tp-$targetKey#$projectId"
    fun machineId(targetKey: String) = "tm-$targetKey"
    var holdMs = 2500L
}
