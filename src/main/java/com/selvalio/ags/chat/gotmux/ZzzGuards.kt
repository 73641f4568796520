/*
 * Pure predicates behind the Zzz freezing logic, every one gated on the gotmux flag. runningToIdle
 * detects the running-to-idle edge, while turnSyncMatch and turnStopSeqIncreased check a turn_stop
 * before decideTurnStop turns the match and view readiness into an outcome.
 */
package com.selvalio.ags.chat.gotmux

/** Pure guards cho hai lớp đóng băng Zzz. */
object ZzzGuards {

    /**
     * Phát hiện chuyển trạng thái chạy → rảnh. Phải gọi TRƯỚC khi gán state mới vào flag theo dõi.
     */
    fun runningToIdle(wasRunning: Boolean, nowRunning: Boolean, nowIdle: Boolean, gotmux: Boolean): Boolean =
        wasRunning && !nowRunning && nowIdle && gotmux

    // ── turn_stop sync ───────────────────────────────────────────────────────

    /** turn_stop khớp conversation đang mở (id không rỗng, chỉ với gotmux). */
    fun turnSyncMatch(lastTurnStopConv: String, openConvId: String, gotmux: Boolean): Boolean =
        gotmux && lastTurnStopConv.isNotEmpty() && lastTurnStopConv == openConvId

    /** seq chưa xử lý (seq không lớn hơn thì bỏ qua). */
    fun turnStopSeqIncreased(seq: Int, lastHandled: Int): Boolean = seq > lastHandled

    /**
     * Three outcomes for a turn_stop, chosen by decideTurnStop.
     */
    sealed class TurnStopDecide {
        object AdvanceAndEmit : TurnStopDecide()
        object AdvanceOnly : TurnStopDecide()
        object WaitView : TurnStopDecide()
    }

    /** Pure quyết định — view chưa sẵn sàng thì chờ, KHÔNG advance. */
    fun decideTurnStop(match: Boolean, viewReady: Boolean): TurnStopDecide = when {
        // A turn_stop that does not match resolves before view readiness is checked, so only a
        // matching one can be made to wait for the view.
        !match -> TurnStopDecide.AdvanceOnly
        !viewReady -> TurnStopDecide.WaitView
        else -> TurnStopDecide.AdvanceAndEmit
    }
}
