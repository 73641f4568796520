/*
 * Describes a recently opened chat; meta picks a device string per ConvTarget kind and key joins a
 * machine identity with convId.
 */
package com.selvalio.ags.data

data class RecentChat(
    val convId: Int,
    val projectId: Int?,
    val projectName: String?,
    val title: String,
    val agentId: String?,
    val targetKey: String,
    val openedAt: Long = System.currentTimeMillis(),
    val target: ConvTarget? = null,
    // Machine identity: server name, machine fingerprint and device label.
    val serverName: String? = null,
    val machineID: String? = null,
    val device: String? = null,
) {
    /** (label, machineKey, device) for a chat's target. */
    companion object {
        fun meta(target: ConvTarget): Triple<String, String, String> {
            // Direct falls back to baseUrl when deviceId is null; Token uses serverId.
            val device = when (target) {
                is ConvTarget.Cloud -> target.deviceId
                is ConvTarget.Direct -> target.deviceId ?: target.baseUrl
                is ConvTarget.Token -> target.serverId
                is ConvTarget.Gate -> target.baseUrl
            }
            return Triple(target.label, target.machineKey, device)
        }
    }

    /**
     * Falls back from machineID to the target's machineKey to targetKey; e.g. only targetKey "t"
     * with convId 5 gives "t#5".
     */
    val key get() = "${machineID ?: target?.machineKey ?: targetKey}#$convId"
}
