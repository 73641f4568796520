/*
 * Routes each voice update to the single listener registered under its key, and drops updates for
 * unknown keys.
 */
package com.selvalio.ags.ui.speak

import java.util.concurrent.ConcurrentHashMap

object VoiceUpdatesHub {
    private val listeners = ConcurrentHashMap<String, VoiceChatUpdates>()

    fun dangKy(u: VoiceChatUpdates, key: String) { listeners[key] = u }
    /**
     * Removes only the same instance, so a stale caller cannot evict a newer listener.
     */
    fun huyDangKy(key: String, cua: VoiceChatUpdates) { if (listeners[key] === cua) listeners.remove(key) }

    fun day(update: VoiceContract.VoiceUpdate, key: String) {
        listeners[key]?.nhanTuWS(update)
    }
}
