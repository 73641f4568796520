/*
 * Returns null if the device fetch failed; otherwise keeps the first machine per name (or host)
 * and sorts them case-insensitively.
 */
package com.selvalio.ags.ui.agent

object LanMerge {
    fun merge(
        devices: DevicesResult,
        reachable: List<LanMachine>,
    ): List<LanMachine>? = when (devices) {
        DevicesResult.Failed -> null
        is DevicesResult.Ok -> reachable
            .distinctBy { it.name ?: it.host }
            .sortedBy { (it.name ?: it.host).lowercase() }
    }
}
