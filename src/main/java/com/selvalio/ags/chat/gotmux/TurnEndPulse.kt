/*
 * Runs a bounded series of follow-up pulses after a turn end, each due at a fixed offset from the
 * anchor, and at each due time decides whether to run, skip or stop. The caller calls start, arms
 * a timer with nextDelay, calls fire with the current hist when the timer elapses, then asks
 * nextDelay again. A chain ends when the mark limit is reached, when it is cancelled, or when hist
 * fails to grow on two run pulses in a row.
 */
package com.selvalio.ags.chat.gotmux

/**
 * Chuỗi pulse sau turn_end: các mốc [2.0, 4.5, 10.0]s đo từ anchor. Pulse chỉ tiếp tục khi hist
 * còn tăng; hist không tăng liên tiếp thì dừng sớm. Tách pure để test deterministic.
 */
object TurnEndPulse {

    /** Số pulse tối đa mỗi chuỗi. */
    const val MAX_PULSES = 3

    /** Số pulse LIÊN TIẾP không tăng hist → dừng sớm. */
    const val STOP_AFTER_FLAT = 2

    /** Trễ (s) tính từ anchor của chuỗi. */
    val marks: List<Double> = listOf(2.0, 4.5, 10.0)

    /** Quyết định cho MỘT lần đến hạn của pulse. */
    sealed class Action {
        /** Chạy pulse. */
        object Run : Action() {
            override fun toString(): String = "Run"
        }
        /** Bỏ qua pulse này nhưng giữ chuỗi; [why] là lý do bị chặn. */
        data class Skip(val why: String) : Action()
        /** Dừng chuỗi; [why] là lý do. */
        data class Stop(val why: String) : Action()
    }

    /** State machine một chuỗi pulse. */
    class Chain {
        /** Mốc turn_end — đo mọi trễ TỪ ĐÂY. */
        var anchor: Double = 0.0
            private set
        /** Số pulse đã bắn cho chuỗi này. */
        var fired: Int = 0
            private set
        /** Hist cao nhất đã thấy. */
        var lastHist: Int = -1
            private set
        /** Số pulse liên tiếp KHÔNG tăng hist. */
        var flat: Int = 0
            private set
        /** Chuỗi còn sống. */
        var active: Boolean = false
            private set

        /** Trần số pulse: min(MAX_PULSES, marks.size). */
        private val limit: Int get() = minOf(MAX_PULSES, marks.size)

        /** Bắt đầu chuỗi tại [at] với [hist] hiện tại. */
        fun start(at: Double, hist: Int) {
            anchor = at
            fired = 0
            lastHist = hist
            flat = 0
            active = true
        }

        /** Huỷ chuỗi đang treo. */
        fun cancel() { active = false }

        /** Trễ (s) từ [now] tới pulse kế, hoặc null khi xong/đã huỷ. Pulse đã quá hạn → 0. */
        fun nextDelay(now: Double): Double? {
            if (!active || fired >= limit) return null
            // fired indexes the next mark: anchor 100.0, fired 1, now 103.0 gives 100.0 + 4.5 -
            // 103.0 = 1.5s.
            return maxOf(0.0, anchor + marks[fired] - now)
        }

        /**
         * Gọi khi ĐẾN HẠN một pulse với [hist] hiện tại. [blocked] khác null → Skip pulse này
         * (vẫn tính vào số pulse đã bắn) với lý do đó.
         */
        fun fire(hist: Int, blocked: String?): Action {
            if (!active) return Action.Stop("chuỗi đã huỷ")
            if (fired >= limit) {
                active = false
                return Action.Stop("hết 3 nhịp")
            }
            // The count goes up before the blocked check, so a skipped pulse still uses up its
            // mark.
            fired += 1
            if (blocked != null) {
                if (fired >= limit) active = false
                return Action.Skip(blocked)
            }
            // Skipped pulses leave flat and lastHist untouched. Example: start with hist 5, pulse
            // one sees 5 so flat is 1, and pulse two sees 5 so flat is 2 and the chain stops; if
            // pulse two saw 6 instead, flat resets and it runs.
            val grew = hist > lastHist
            if (grew) flat = 0 else flat += 1
            // Keeping the maximum means that a drop in hist followed by a return to the old level
            // does not count as growth.
            lastHist = maxOf(lastHist, hist)
            // STOP_AFTER_FLAT pulse LIÊN TIẾP không tăng hist → dừng chuỗi.
            if (flat >= STOP_AFTER_FLAT) {
                active = false
                return Action.Stop("hist không tăng $flat nhịp")
            }
            // After the last run the chain deactivates, so nextDelay returns null.
            if (fired >= limit) active = false
            return Action.Run
        }
    }
}
