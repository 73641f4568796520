package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.CloudDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Asks every cloud device in parallel for its running projects, one
 *  [OtherMachine] per device. Devices whose request fails or that have
 *  nothing running are dropped. */
internal class MachinesLoader(
    private val devices: List<CloudDevice>,
    private val ctx: Context,
    private val session: AGSSession,
) {
    /**
     * Every request is started before any await, so they run concurrently; awaiting in list order
     * keeps results in device order. No devices gives an empty list.
     */
    suspend fun run(): List<OtherMachine> = coroutineScope {
        devices
            .map { d -> async(Dispatchers.IO) { CloudMachineLoader(d, ctx, session).run() } }
            .mapNotNull { it.await() }
    }
}
