package com.selvalio.ags.ui.view

import android.content.Context

import com.selvalio.ags.service.AgentStatusService

/**
 * Nối trạng thái ghi âm ghi chú (Phase) vào foreground service: cập nhật
 * thông báo và mốc đồng hồ theo từng pha.
 */
object AgentStatusBridge {
    /**
     * Wall-clock ms at which the recording timer reads zero; 0 means no base is set yet.
     */
    private var chronoBase = 0L
    /**
     * Milliseconds already recorded when a pause or interruption began, used to rebuild the base.
     */
    private var elapsedWhenPaused = 0L

    fun onPhase(ctx: Context, phase: NoteRecorder.Phase, chunks: Int) {
        val S = AgentStatusService.Companion
        // The chunk count is shown only when it is positive.
        val sub = if (chunks > 0) "AGS · $chunks đoạn" else "AGS · Chạm để mở app"
        when (phase) {
            NoteRecorder.Phase.Recording -> {
                if (chronoBase == 0L) {
                    // chưa có mốc: đặt mốc bấm giờ từ lúc này, trừ phần đã ghi trước khi tạm dừng
                    chronoBase = System.currentTimeMillis() - elapsedWhenPaused
                }
                elapsedWhenPaused = 0L
                S.start(ctx, "Đang ghi", sub, "recording", chronoBase, chronometerRunning = true)
            }
            NoteRecorder.Phase.Paused -> {
                if (chronoBase > 0L) {
                    // Freezes the elapsed time; chronoBase is cleared, so the next Recording
                    // rebuilds the base from the frozen elapsed time.
                    elapsedWhenPaused = System.currentTimeMillis() - chronoBase
                    chronoBase = 0L
                }
                // The base is now minus elapsed so the notification shows the frozen time, e.g.
                // 90,000 ms recorded gives now − 90,000.
                S.start(
                    ctx,
                    "Tạm dừng",
                    sub,
                    "paused",
                    System.currentTimeMillis() - elapsedWhenPaused,
                    chronometerRunning = false,
                )
            }
            NoteRecorder.Phase.Interrupted -> {
                if (chronoBase > 0L) {
                    elapsedWhenPaused = System.currentTimeMillis() - chronoBase
                }
                S.start(
                    ctx,
                    "Bị gián đoạn — sẽ ghi tiếp",
                    sub,
                    "interrupted",
                    System.currentTimeMillis() - elapsedWhenPaused,
                    chronometerRunning = false,
                )
            }
            NoteRecorder.Phase.Finishing -> {
                // đang ghép các đoạn: đồng hồ dừng và mốc được xoá
                S.start(ctx, "Đang ghép bản ghi", if (chunks > 0) "AGS · $chunks đoạn" else "AGS", "finishing", System.currentTimeMillis(), chronometerRunning = false)
                // Cleared only after the notification call, so the next Recording computes a fresh
                // base.
                chronoBase = 0L
                elapsedWhenPaused = 0L
            }
            NoteRecorder.Phase.Idle -> {
                // phiên kết thúc: chỉ xoá mốc đồng hồ
                chronoBase = 0L
                elapsedWhenPaused = 0L
            }
        }
    }

}
