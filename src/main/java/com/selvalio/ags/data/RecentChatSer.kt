/*
 * Converts between RecentChat and a kotlinx-serializable record holding the same eleven fields.
 * Both directions pass arguments by position, so the parameter order here must match RecentChat's.
 */
package com.selvalio.ags.data

import kotlinx.serialization.Serializable

// Serializable mirror of RecentChat; fields with defaults may be absent from stored data.
@Serializable
internal data class RecentChatSer(
    val convId: Int,
    val projectId: Int? = null,
    val projectName: String? = null,
    val title: String,
    val agentId: String? = null,
    val targetKey: String,
    val openedAt: Long = 0,
    val target: ConvTarget? = null,
    val serverName: String? = null,
    val machineID: String? = null,
    val device: String? = null,
) {
    /**
     * Defaults filled in during decoding, such as openedAt 0, carry straight into the model.
     */
    fun toModel() = RecentChat(convId, projectId, projectName, title, agentId, targetKey, openedAt, target, serverName, machineID, device)
    companion object {
        // Copies every field by position, so swapping two same-typed parameters would still
        // compile but store the wrong values.
        fun from(m: RecentChat) = RecentChatSer(m.convId, m.projectId, m.projectName, m.title, m.agentId, m.targetKey, m.openedAt, m.target, m.serverName, m.machineID, m.device)
    }
}
