/*
 * Builds @-mention suggestions from running conversations: it fetches the device list, then asks
 * every online device concurrently for its running conversations. Rows are merged, deduplicated by
 * id and sorted; the error text in the pair is set only when the whole load fails, and
 * cancellation is rethrown.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.CloudDevice
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.agent.parseDevices
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Máy chủ cũng là đối tượng có thể `@`: hội thoại đang chạy trên MỌI máy online. */
internal suspend fun loadDeviceMentions(session: AGSSession, ctx: Context): Pair<List<MentionRow>, String?> = runCatching {
    val http = session.http
    // A non-success response counts as no devices, giving an empty list with no error.
    val devices: List<CloudDevice> = http.get(AGSAuthConfig.endpoint(ctx, "api/app/devices")).use { r -> if (r.isSuccessful) parseDevices(r.body?.string().orEmpty()) else emptyList() }
    val onlineDevices = devices.filter { it.online }
    if (onlineDevices.isEmpty()) return@runCatching emptyList<MentionRow>() to null
    val all = coroutineScope {
        onlineDevices.map { dev ->
            async {
                // A failing device adds no rows instead of failing the rest.
                runCatching { HostClient(ctx, session, ConvTarget.Cloud(dev.id, dev.title)).runningList() }.getOrDefault(emptyList())
                    .map { MentionRow(it.id, it.title.orEmpty(), true, false, it.projectName.orEmpty(), dev.title) }
            }
        }.map { it.await() }
    }.flatten()
    all.distinctBy { it.id }.sortedByDescending { it.id } to null
}.getOrElse { if (it is CancellationException) throw it; emptyList<MentionRow>() to "Không gọi được máy chủ: ${it.message}" }
