package com.selvalio.ags.ui.main

import android.app.Activity
import android.content.Context
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.data.RecentChatsStore
import com.selvalio.ags.data.SharePending
import com.selvalio.ags.data.ViewerCenter
import kotlinx.coroutines.delay

/**
 * Chỉ dùng ở bản DEBUG: khi intent có cờ "ags.debug.seedShare" hoặc
 * "ags.debug.seedSharePicker", đóng mọi viewer, xoá trạng thái viewer đã lưu,
 * rồi bơm một cuộc chat mẫu vào RecentChatsStore và một gói chia sẻ thử.
 * Với cờ picker, mở luôn bước chọn chat.
 */
internal suspend fun shareDebugSeed(shareCtx: Context)
    {
        // Release builds return at once, so no seeding ever runs outside DEBUG.
        if (!BuildConfig.DEBUG)
            return
        // Intent flags can only be read from an Activity; other contexts skip silently.
        val act: Activity = shareCtx as? Activity ?: return
        val wantDest: Boolean =
            act.intent.getBooleanExtra("ags.debug.seedShare", false)
        val wantPicker: Boolean =
            act.intent.getBooleanExtra("ags.debug.seedSharePicker", false)
        if (!(wantDest || wantPicker))
            return
        // Viewers are closed before their saved state is cleared, then a fixed 600 ms pause
        // precedes seeding.
        ViewerCenter.closeAll()
        // Xoá trạng thái viewer đã lưu.
        (shareCtx as Activity)
            .getSharedPreferences("ags_viewer", Context.MODE_PRIVATE)
            .edit().clear().apply()
        delay(600)
        val mockT: ConvTarget =
            ConvTarget.Cloud(
                    "mock-device",
                    "Máy thử AVD",
                )
        val (sn: String, mid: String, dev: String) =
            RecentChat.meta(mockT)
        RecentChatsStore(shareCtx.applicationContext).remember(
            RecentChat(
                9010,
                1,
                "Project 468",
                "Chat mẫu",
                "claude",
                mockT.cacheKey,
                System.currentTimeMillis(),
                mockT,
                sn,
                mid,
                dev))
        // Clearing first makes the test payload replace any share already pending.
        SharePending.clear()
        SharePending.offer(
            "Nội dung chia sẻ thử AVD",
            emptyList())  // không kèm tệp
        // The picker flag also opens chat selection; seedShare alone leaves the share pending.
        if (wantPicker)
            SharePending.chooseChat()
    }
