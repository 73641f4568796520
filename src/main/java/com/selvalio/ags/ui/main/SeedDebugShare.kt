package com.selvalio.ags.ui.main

import com.selvalio.ags.BuildConfig
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.data.RecentChatsStore
import com.selvalio.ags.data.SharePending
import com.selvalio.ags.data.ViewerCenter

/** Debug builds only: seeds a mock recent chat and a pending share when the
 *  activity was launched with the seed extras. */
private suspend fun seedDebugShare(shareCtx: android.content.Context) {
    // Release builds never seed anything.
    if (!BuildConfig.DEBUG) return
    val act = shareCtx as? android.app.Activity ?: return
    val wantDest = act.intent.getBooleanExtra("ags.debug.seedShare", false)
    val wantPicker =
        act.intent.getBooleanExtra("ags.debug.seedSharePicker", false)
    if (!wantDest && !wantPicker) return
    // Closes viewers and wipes the viewer prefs so seeding starts from an empty viewer state.
    ViewerCenter.closeAll()
    (shareCtx as android.app.Activity).getSharedPreferences(
        "ags_viewer",
        android.content.Context.MODE_PRIVATE,
    ).edit().clear().apply()
    // Waits 600 ms for the screen to settle before seeding.
    kotlinx.coroutines.delay(600)
    // Seed one mock chat and a pending share once the screen has settled.
    val mock = ConvTarget.Cloud("mock-device", "Máy thử AVD")
    val (sn, mid, dev) = RecentChat.meta(mock)
    RecentChatsStore(shareCtx.applicationContext)
        .remember(
            RecentChat(
                9010, 1, "Project 468",
                "Chat mẫu", "claude",
                mock.cacheKey, System.currentTimeMillis(),
                mock, sn, mid, dev,
            ),
        )
    // Clearing first means the offer replaces any earlier pending share.
    SharePending.clear()
    SharePending.offer("Nội dung chia sẻ thử AVD", emptyList())
    // Open the destination picker directly when requested.
    if (wantPicker) SharePending.chooseChat()
}
