package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.CloudDevice
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

/** Asks one cloud device for its running projects and builds an [OtherMachine],
 *  or null if it has nothing running or the request fails. */
internal class CloudMachineLoader(
    private val device: CloudDevice,
    private val ctx: Context,
    private val session: AGSSession,
) {
    fun run(): OtherMachine? {
        val target = ConvTarget.Cloud(device.id, device.title)
        // Any exception from the request becomes null here, so one unreachable device is dropped
        // instead of failing the whole machine list.
        val running = runCatching { HostClient(ctx, session, target).runningList() }.getOrNull()
        return if (!running.isNullOrEmpty()) {
            // The hostname is preferred as the display name, with the device title as fallback.
            OtherMachine(device.hostname ?: device.title, target, running)
        } else null
    }
}
