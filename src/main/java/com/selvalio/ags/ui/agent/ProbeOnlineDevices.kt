/*
 * Probes the LAN for only the devices marked online, running the probe on the IO dispatcher with
 * the application context.
 */
package com.selvalio.ags.ui.agent

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.CloudDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun probeOnlineDevices(context: Context, devices: List<CloudDevice>, session: AGSSession): List<LanMachine> = withContext(Dispatchers.IO) {
        probeLan(context.applicationContext, devices.filter { it.online }, session)
    }
