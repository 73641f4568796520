/*
 * Polls watched targets every 15 seconds until the scope is cancelled or none remain; targets in
 * "nhac" mode, the default when no info exists, refresh only every fourth tick.
 */
package com.selvalio.ags.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.watchLoop() {
    while (isActive && HostUpdateCenter.watched.isNotEmpty()) {
        delay(15_000L)
        HostUpdateCenter.nhip++
        for ((cid, ctx) in HostUpdateCenter.watched.entries.toList()) {
            val info = HostUpdateCenter.infos[cid]
            val cheDo = info?.cheDo ?: "nhac"
            // For example, nhip 5 skips a "nhac" target while nhip 8 refreshes it.
            if (HostUpdateCenter.nhip % 4 != 0 && cheDo == "nhac") continue  // "nhắc": 60 s/lần
            HostUpdateCenter.refresh(ctx.first, ctx.second, ctx.third)
        }
    }
}
