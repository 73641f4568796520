package com.selvalio.ags.chat.gotmux

/**
 * Refit round-trip state: retries with backoff while a fit cannot be made yet, and passes the
 * desired grid through RefitPolicy. Time comes from the injected now().
 */
class GotmuxRefitController(private val now: () -> Double = { Clock.nowSec() }) {
    val policy = RefitPolicy()
    private var attempts = 0
    var lastDesiredCols: Int? = null
        private set
    // Far in the past, so holdFont stays false until connectionStarted runs.
    private var connStart: Double = -1e9

    fun connectionStarted() {
        policy.connectionStarted()
        attempts = 0
        connStart = now()
    }

    fun foregrounded() { policy.foregrounded() }
    fun noteSent(cols: Int, rows: Int) { policy.noteSent(RefitPolicy.Size(cols, rows)) }

    /** Computes the phone's desired grid for the current view (null while unmeasured) and fits it. */
    fun fit(
        liveOrKnown: Boolean, viewW: Int, viewH: Int, cellW: Double, cellH: Double, minCols: Int,
        srvCols: Int?, srvRows: Int?, chrome: Double = 0.0
    ): Outcome {
        // A zero view dimension leaves desired null, which goes down the retry path.
        val d = if (viewW > 0 && viewH > 0) PhoneGrid.desired(viewW.toDouble(), viewH.toDouble(), chrome, cellW, cellH, minCols) else null
        return onFit(liveOrKnown, d, srvCols, srvRows)
    }

    sealed class Outcome {
        data class Retry(val delayMs: Long) : Outcome()
        object Skip : Outcome()
        data class Send(val cols: Int, val rows: Int) : Outcome()
    }

    /**
     * A refit landed (or was requested). Returns what to do. srvCols/srvRows are the server's
     * reported size.
     */
    fun onFit(live: Boolean, desired: Pair<Int, Int>?, srvCols: Int?, srvRows: Int?): Outcome {
        // Recorded even when retrying, so holdFont sees null while unmeasured.
        lastDesiredCols = desired?.first
        if (RefitRetry.needsRetry(live, desired != null)) {
            val d = RefitRetry.delayAfterAttempts(attempts)
            // Delay is in seconds, so 0.25 becomes Retry(250); a null delay skips without
            // resetting attempts.
            return if (d != null) { attempts += 1; Outcome.Retry((1000 * d).toLong()) }
                   else Outcome.Skip
        }
        attempts = 0
        // Throws if needsRetry returned false while desired is null.
        val want = RefitPolicy.Size(desired!!.first, desired.second)
        val action = policy.decide(false, want, srvCols, srvRows, now())
        return when (action) {
            RefitPolicy.Action.None -> Outcome.Skip
            else -> Outcome.Send(desired.first, desired.second)
        }
    }

    /** Whether the font should be held over the host grid shortly after the connection started. */
    fun holdFont(hostCols: Int): Boolean {
        // Font holding is only considered within 1.5 seconds of connectionStarted.
        if (now() - connStart > 1.5) return false
        return PhoneGrid.shouldHoldFont(hostCols, lastDesiredCols, policy.sentThisConnection != null)
    }
}
