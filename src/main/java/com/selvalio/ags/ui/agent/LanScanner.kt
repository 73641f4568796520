/*
 * Runs a throttled LAN scan: fetch devices, probe them for reachable machines, then merge and save
 * the result; the loading flag blocks overlapping scans.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.CloudDevice

class LanScanner(
    private val now: () -> Long = System::currentTimeMillis,
) {
    var lastAt = 0L
        private set
    var loading = false
        private set

    suspend fun scan(
        userAction: Boolean,
        canCall: Boolean,
        fetchDevices: suspend () -> DevicesResult,
        probe: suspend (List<CloudDevice>) -> List<LanMachine>,
        save: (List<LanMachine>) -> Unit,
        setLoading: (Boolean) -> Unit = {},
    ): List<LanMachine>? {
        if (loading || !canCall) return null
        // Quét tự động bị chặn nếu lần trước chưa quá 2 phút
        if (!userAction && lastAt != 0L && now() - lastAt < 120_000L) return null
        // Stamped before fetching, so even a failed scan makes automatic scans wait: after a scan
        // at 1000 ms, they are refused until 121000 ms.
        lastAt = now()
        loading = true
        setLoading(true)
        return try {
            val devices = fetchDevices()
            if (devices is DevicesResult.Failed) return null
            val reachable = probe((devices as DevicesResult.Ok).devices)
            LanMerge.merge(devices, reachable)
                ?.also(save)
        } finally {
            // Runs on every exit, including the early return and exceptions, so the scanner never
            // stays loading.
            loading = false
            setLoading(false)
        }
    }
}
