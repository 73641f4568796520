package com.selvalio.ags.ui.wellness

import kotlin.math.abs

object HealthSyncPolicy {

    /**
     * Floor for the periodic period: any clamped poll below 15 minutes still yields 15.
     */
    const val MIN_WORK_PERIOD_MINUTES = 15L
    const val OPEN_SYNC_DEBOUNCE_MS = 60_000L

    enum class ScheduleAction { SCHEDULE, CANCEL, KEEP }

    /** Chu kỳ sync định kỳ (phút): chu kỳ poll đã clamp, không dưới [MIN_WORK_PERIOD_MINUTES]. */
    fun workPeriodMinutes(effectivePollMinutes: Int): Long =
        maxOf(MIN_WORK_PERIOD_MINUTES, HealthSend.clampPollMinutes(effectivePollMinutes).toLong())

    /** Chỉ lên lịch khi đã đăng nhập, bật Health và mức đồng ý ≥ 1. */
    fun shouldSchedulePeriodic(signedIn: Boolean, healthEnabled: Boolean, consentLevel: Int): Boolean =
        signedIn && healthEnabled && consentLevel >= 1

    /** Quyết định lên lịch/huỷ/giữ nguyên sync định kỳ theo webid đang dùng (hoặc webid cuối) và mức đồng ý. */
    fun scheduleAction(
        signedIn: Boolean,
        healthEnabled: Boolean,
        activeWebid: String?,
        lastWebid: String?,
        consentLookup: (String) -> Int,
    ): ScheduleAction {
        // Signed out or Health disabled always cancels, before any webid or consent is looked up.
        if (!signedIn || !healthEnabled) return ScheduleAction.CANCEL
        // Blank webids count as missing and the active one wins over the last; with neither, the
        // existing schedule is kept.
        val wid = activeWebid?.trim()?.takeIf { it.isNotEmpty() } ?: lastWebid?.trim()
            ?.takeIf { it.isNotEmpty() } ?: return ScheduleAction.KEEP
        return if (consentLookup(wid) >= 1) {
            ScheduleAction.SCHEDULE
        } else {
            ScheduleAction.CANCEL
        }
    }

    /** Mốc đã gửi hiệu lực: nhỏ hơn trong hai mốc nếu có cả hai, không thì mốc có sẵn. */
    fun effectiveLastSent(savedSensor: Int?, savedReply: Int?): Int? =
        if (savedSensor != null && savedReply != null) {
            // With both marks saved, the lower wins, e.g. 30 and 45 give 30.
            minOf(savedSensor, savedReply)
        } else {
            savedSensor ?: savedReply
        }

    /**
     * Sync hôm nay khi mở app nếu số bước đổi; bước nhảy > 100 thì sync ngay,
     * không thì chờ hết [OPEN_SYNC_DEBOUNCE_MS] kể từ lần sync khi mở trước.
     */
    fun shouldSyncTodayOnOpen(
        nowMs: Long,
        lastOpenSyncMs: Long?,
        phoneSteps: Int,
        healthSteps: Int,
        lastPhone: Int?,
        lastHealth: Int?,
    ): Boolean {
        // A count of 0 never counts as changed, so a source reading 0 cannot trigger a sync.
        val phoneChanged = phoneSteps > 0 && (lastPhone == null || phoneSteps != lastPhone)
        val healthChanged = healthSteps > 0 && (lastHealth == null || healthSteps != lastHealth)
        if (!phoneChanged && !healthChanged) return false
        // A missing last value counts as 0, so a first reading of 150 is a big jump and syncs at
        // once.
        val bigJump = (phoneSteps > 0 && abs(phoneSteps - (lastPhone ?: 0)) > 100) ||
            (healthSteps > 0 && abs(healthSteps - (lastHealth ?: 0)) > 100)
        if (bigJump) return true
        // Small changes sync only on the first open or once 60 s have passed since the last open
        // sync.
        return lastOpenSyncMs == null || nowMs - lastOpenSyncMs >= OPEN_SYNC_DEBOUNCE_MS
    }

    /** Bù hôm qua khi số bước hôm qua lớn hơn mốc đã gửi (hoặc chưa gửi). */
    fun shouldCatchUpYesterday(
        yesterdayPhone: Int,
        yesterdayHealth: Int,
        lastYesterdayPhone: Int?,
        lastYesterdayHealth: Int?,
    ): Boolean {
        // Only a rise over the saved mark needs catch-up; an equal or lower count is ignored.
        val phoneNeed = yesterdayPhone > 0 && (lastYesterdayPhone == null || yesterdayPhone > lastYesterdayPhone)
        val healthNeed = yesterdayHealth > 0 && (lastYesterdayHealth == null || yesterdayHealth > lastYesterdayHealth)
        return phoneNeed || healthNeed
    }
}
