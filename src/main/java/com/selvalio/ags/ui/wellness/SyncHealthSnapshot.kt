/*
 * Sends a health snapshot on the IO dispatcher and reports the outcome through the passed Compose
 * states. Either a failure's message or a fallback text ends up in note, and sending is cleared
 * once either case is handled.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.selvalio.ags.auth.AGSSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncHealthSnapshot(
    ctx: Context,
    session: AGSSession,
    hostDeviceId: String,
    replyTick: MutableIntState,
    webId: String,
    prefs: SharedPreferences,
    openDay: String,
    phoneSteps: Int,
    healthSteps: Int,
    viewDay: MutableState<String>,
    sentFlash: MutableState<String>,
    rankInfo: MutableState<HealthCloud.RankInfo?>,
    note: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    val got = withContext(Dispatchers.IO) { snapshotCatching(ctx, session, hostDeviceId) }
    // Ticks on success and failure alike, before the result is inspected.
    replyTick.intValue = replyTick.intValue + 1
    // Counts, flash and rank need a non-null reply and a non-empty webId, but note is set
    // regardless.
    got.onSuccess { r ->
        if (r != null && webId.isNotEmpty()) {
            // Remember the step counts sent for this day so they are not sent again.
            prefs.edit()
                .putInt(HealthSend.sentSensorKey(webId, HealthSource.Phone, openDay), phoneSteps)
                .putInt(HealthSend.sentSensorKey(webId, HealthSource.Health, openDay), healthSteps)
                .apply()
            sentFlash.value = HealthSend.flashKey(viewDay.value)
            // A failed rank fetch sets rankInfo to null instead of failing the sync.
            val rank = withContext(Dispatchers.IO) { fetchRankOrNull(ctx, session, viewDay) }
            rankInfo.value = rank
        }
        note.value = r?.note ?: ""
    }
    got.onFailure { e -> note.value = e.message ?: "Không gửi được" }
    sending.value = false
}
