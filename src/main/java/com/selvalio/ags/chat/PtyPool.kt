/*
 * Caches one connected PtyEvents per target cache key, reusing it on later gets until stop or
 * stopAll stops and removes it.
 */
package com.selvalio.ags.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import java.util.concurrent.ConcurrentHashMap

object PtyPool {
    private val map = ConcurrentHashMap<String, PtyEvents>()

    fun stopAll() {
        map.values.forEach { it.stop() }
        map.clear()
    }

    fun stop(target: ConvTarget) {
        map.remove(target.cacheKey)?.stop()
    }

    /**
     * Uses the application context, and connects only when computeIfAbsent creates a new entry for
     * the key.
     */
    fun get(ctx: Context, session: AGSSession, target: ConvTarget): PtyEvents = map.computeIfAbsent(target.cacheKey) {
        PtyEvents(ctx.applicationContext, session, target).also { it.connect() }
    }
}
