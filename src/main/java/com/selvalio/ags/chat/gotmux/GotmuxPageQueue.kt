package com.selvalio.ags.chat.gotmux

/**
 * Queue đếm tap trang. Mỗi lần chạm góp 1 page vào [remain]; [settle] đặt lại remain, về 0 ⇒ reset taps/since/fails.
 * Có watchdog ([expired]) & soft-fail ([noteFail]). Pure — không IO.
 */
class GotmuxPageQueue {
    var remain = 0.0               // số page còn chờ cuộn
        private set
    var taps = 0                   // số tap dồn trong queue hiện tại
        private set
    private var fails = 0          // số lần soft-fail liên tiếp
    private var since: Double? = null   // từ lúc queue chạy 0→>0 (watchdog)

    /** Chạm +1: remain += page, cap 30 trang. since chỉ set khi bắt đầu từ 0. */
    fun tap(page: Double, now: Double) {
        // Only a start from empty resets the watchdog clock and fail count; later taps keep the
        // original since.
        if (remain == 0.0) { since = now; fails = 0 }
        taps += 1
        // The cap uses the current page size, e.g. page=100 limits remain to 3000 however many
        // taps arrive.
        remain = minOf(remain + page, 30 * page)
    }

    /** remain = r. r==0 ⇒ queue xong → reset taps/since/fails; còn dư giữ since. */
    fun settle(r: Double) {
        remain = r
        if (r == 0.0) { taps = 0; since = null; fails = 0 }
    }

    /** Xoá queue: remain/taps/since/fails = 0. */
    fun cancel() {
        remain = 0.0; taps = 0; since = null; fails = 0
    }

    val waiting: Boolean get() = remain > 0
    val hasSince: Boolean get() = since != null

    /** Watchdog: queue còn dư mà đã quá [TTL] từ since. */
    fun expired(now: Double): Boolean {
        val s = since ?: return false
        // A queue filled only by settle has no since and never expires; since is kept after a
        // partial settle, so expiry runs from the first tap.
        return waiting && now - s > TTL
    }

    /** Soft-fail: chỉ đếm khi đang chờ. Trả true khi đạt [MAX_FAILS]. */
    fun noteFail(): Boolean {
        // Failures while idle are ignored and never accumulate.
        if (!waiting) return false
        fails += 1
        return fails >= MAX_FAILS
    }

    companion object {
        const val MAX_FAILS = 3        // ngưỡng soft-fail
        const val TTL = 5.0            // giây
    }
}
