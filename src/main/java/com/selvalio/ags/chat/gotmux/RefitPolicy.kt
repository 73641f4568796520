/*
 * Decides, for each grid the client reports, whether to send nothing, send a resize, or resize and
 * then reconnect, by comparing that grid with the server's size. Four fields hold the state
 * between calls. connectionStarted and foregrounded clear only the sent size, so the churn guard
 * and the cooldown still apply across reconnects. decide records the grid as sent by itself, so
 * noteSent is only needed for sends made outside decide. Time is a plain Double in seconds that
 * the caller supplies.
 */
package com.selvalio.ags.chat.gotmux

/**
 * Policy refit: quyết định resize/reconnect mỗi khi client report grid, so với size server đang report.
 *
 *  1. Mỗi connection chỉ gửi resize khi grid khác size đã gửi.
 *  2. Chỉ raw path, và chỉ khi lệch WIDTH, mới reconnect; lệch height chỉ resize thường.
 *  3. Churn guard: một grid reconnect tối đa 1 lần cho tới khi hội tụ, các lần reconnect cách nhau
 *     ít nhất RECONNECT_COOLDOWN giây; trong cooldown thì ghi mốc [trailingAt].
 *
 * Pure (không Compose/timer): clock tiêm bằng `now` để test deterministic.
 */
class RefitPolicy {

    data class Size(val cols: Int, val rows: Int)

    enum class Action {
        /** Không gửi gì, không reconnect. */
        None,
        /** Gửi resize message. Không reconnect. */
        Resize,
        /** Resize rồi reconnect (chỉ raw path). */
        ResizeAndReconnect
    }

    /** Size client đã gửi trong connection hiện tại (reset mỗi connection). */
    var sentThisConnection: Size? = null
        private set

    /** Size đã dùng reconnect trigger — mỗi grid reconnect tối đa 1 lần cho tới khi hội tụ. */
    var reconnectedFor: Size? = null
        private set

    /** Thời điểm reconnect trigger gần nhất (sec). */
    var lastReconnectAt: Double? = null
        private set

    /** Mốc hết cooldown cho reconnect bị hoãn vì grid mới tới trong cooldown. */
    var trailingAt: Double? = null
        private set

    /** Bắt đầu connection mới: quên size đã gửi. */
    fun connectionStarted() {
        sentThisConnection = null
    }

    /** Quay lại foreground: quên size đã gửi. */
    fun foregrounded() {
        sentThisConnection = null
    }

    /** Đánh dấu đã gửi resize. */
    fun noteSent(size: Size) {
        sentThisConnection = size
    }

    /**
     * Quyết định hành động cho 1 lần client report grid ở thời điểm [now].
     * [serverCols]/[serverRows] là size server đang report; [serverRows] null được coi là khớp,
     * còn [serverCols] null được coi là lệch.
     */
    fun decide(
        raw: Boolean,
        grid: Size,
        serverCols: Int?,
        serverRows: Int?,
        now: Double
    ): Action {
        // A null serverCols never equals an Int, so an unknown server width counts as a mismatch:
        // for grid 80x24 with serverCols null, widthMatch is false.
        val widthMatch = serverCols == grid.cols
        val heightMatch = serverRows?.let { it == grid.rows } ?: true

        // Chỉ gửi resize khi grid khác size đã gửi trong connection này.
        val alreadySent = sentThisConnection == grid
        // The grid is marked as sent before the rest of the decision is made, so a repeated report
        // of the same grid gets None even when its reconnect was held back.
        if (!alreadySent) sentThisConnection = grid
        val sendAction = if (alreadySent) Action.None else Action.Resize

        // Cả width lẫn height đúng → đã hội tụ cho connection này.
        if (widthMatch && heightMatch) {
            // Converging clears the churn guard, so the same grid can reconnect again after a
            // later mismatch; lastReconnectAt is kept, so the cooldown still applies.
            reconnectedFor = null
            trailingAt = null
            return sendAction
        }

        // Không phải raw: không reconnect.
        if (!raw) return sendAction

        // Chỉ lệch height: resize thường, không reconnect.
        if (widthMatch) return sendAction

        // Churn guard: grid này đã reconnect rồi thì không reconnect lại.
        if (reconnectedFor == grid) return sendAction

        // Rate limit: tối đa 1 reconnect / RECONNECT_COOLDOWN giây.
        val last = lastReconnectAt
        val dueAt = last?.plus(RECONNECT_COOLDOWN)
        // Example: last reconnect at 10.0 and now 12.0 give dueAt 15.0, so the reconnect is
        // deferred; at now 15.0 it goes through. The first reconnect ever has no cooldown, because
        // last is null.
        if (dueAt != null && now < dueAt) {
            // The deadline is only recorded here; nothing is scheduled, so the caller must report
            // the grid again at or after trailingAt to get the reconnect.
            trailingAt = dueAt
            return sendAction
        }

        reconnectedFor = grid
        lastReconnectAt = now
        trailingAt = null
        // This is returned even when the grid was already sent, so a resize is always sent again
        // before the reconnect.
        return Action.ResizeAndReconnect
    }

    companion object {
        const val RECONNECT_COOLDOWN = 5.0
    }
}
