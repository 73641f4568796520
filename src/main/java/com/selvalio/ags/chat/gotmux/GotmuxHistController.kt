package com.selvalio.ags.chat.gotmux

/**
 * Bộ state lịch sử. Truyền now làm tham số nên test ảo thời gian; tiếp IO qua [Io].
 */
class GotmuxHistController<L>(
    private val now: () -> Double = { Clock.nowSec() },
    private val maxLines: Int = GotmuxLogic.MAX_HISTORY_LINES,
) {
    // The value is in seconds, matching `now`.
    companion object {
        const val HIST_LOAD_TTL = 2.5
    }

    interface Io {
        fun requestHistory(from: Int, n: Int, abs: Boolean) {}
        fun histInserted(count: Int) {}
    }
    // The default `Io` ignores every call until a real one is assigned.
    var io: Io = object : Io {} // rỗng

    // ── Trạng thái ──
    private val histM = mutableListOf<L>() // lịch sử nạp (onscreen + offscreen liền kề)
    internal val preBuf = GotmuxPreBuffer<L>()
    internal val pageQ = GotmuxPageQueue()
    val pulse = TurnEndPulse.Chain()
    internal val healGate = GotmuxHealGate()
    var anchorAbs: Int? = null; internal set      // anchor RI kéo; lô mới capture (nil LT / qua offscreen)
    private var histFrom = -1                    // chỉ số tuyệt đối của histM[0]
    var hostHist = 0; private set                 // pane scrollback host (agent echo qua snapshot)
    var hbase: Int? = null; private set           // h = dòng scrollback pane host có còn (nil=cũ)
    private var pend: Pending? = null
    private var histLoadDeadline: Double? = null
    private var backoffUntil = -1e9
    private var tailLastReq = -1e9
    private var tailInFlight = false
    private var lastLoadAt = -1e9                // throttle T-Load
    private var wantFrom = -1                    // from của lô đang gọi (kẹp stale)
    private var _lastPage = GotmuxPager.Step(0, 0.0, 0.0)
    private var silentGoal = 0
    private var silentDeadline: Double? = null
    var keepHistAfterTurn = false; private set
    var pendingSince: Double? = null; private set // quét chờ turn-end
    var chunk = GotmuxLogic.HISTORY_CHUNK_N
    var preTarget = 400
    fun markTurnEndPending(){ pendingSince = now() }
    fun cancelPending(){ pendingSince = null }
    fun canLoadOnTurnEnd(histFromHost: Int, followBottom: Boolean, atBottom: Boolean, touching: Boolean, paging: Boolean): Boolean =
        GotmuxReload.canLoadOnTurnEnd(histFromHost, followBottom, atBottom, touching, paging, now() - lastLoadAt)
    fun retryPendingLoad(canLoad: Boolean): Boolean {
        // The elvis return exits when nothing is pending. A retry that is allowed counts as a load
        // for throttling.
        if (!GotmuxReload.shouldRetryPending(pendingSince != null, now() - (pendingSince ?: return false), canLoad)) return false
        lastLoadAt = now(); return true
    }

    // ── Tuyệt đối ──
    val absLive: Int get() = (hbase ?: 0) + hostHist
    private val floor: Int get() = hbase ?: 0
    // With nothing loaded, the boundary falls back to the anchor, then to the live edge.
    val boundary: Int get() = if (histM.isNotEmpty()) histFrom else (anchorAbs ?: absLive)

    // ── Đọc state ──
    val lines: List<L> get() = histM
    val count: Int get() = histM.size
    val isEmpty: Boolean get() = histM.isEmpty()
    val pageWaiting: Boolean get() = pageQ.waiting
    val preCount: Int get() = preBuf.count
    val loading: Boolean get() = pend != null
    val histFromAbs: Int get() = histFrom
    val lastPageStep: GotmuxPager.Step get() = _lastPage
    val silentActive: Boolean get() = silentGoal > 0
    fun tickHistLoading() {
        val dl = histLoadDeadline ?: return
        if (pend == null) { histLoadDeadline = null; return }
        if (now() <= dl) return
        if (pend?.kind == Kind.Sync) tailInFlight = false
        pend = null
        histLoadDeadline = null
        wantFrom = -1
        // The anchor is kept while a page tap is still waiting, because paging still measures from
        // it.
        if (histM.isEmpty() && !pageQ.waiting) anchorAbs = null
    }
    private fun wipeLoaded() {
        histM.clear(); histFrom = -1; anchorAbs = null
        preBuf.reset(); pend = null; histLoadDeadline = null; wantFrom = -1; pageQ.cancel()
        endSilent(); keepHistAfterTurn = false; resetTailSync()
    }

    // ── Snapshot tới từ host ──
    fun onSnapshot(hist: Int, hbase: Int?) {
        // Rebasing wipes only when something is loaded or buffered; an empty state has nothing
        // stale to drop.
        if ((histM.isNotEmpty() || !preBuf.isEmpty) && GotmuxHistPolicy.hostRebased(hostHist, this.hbase, hist, hbase)) {
            wipeLoaded()
        }
        hostHist = hist; this.hbase = hbase
        // A zero history stops here before `pump`, so no load is issued, and a pending request
        // stays alive.
        if (hist <= 0) return   // không vô hiệu pending — echo trễ lọc bằng history khớp start
        pump()
        if (keepHistAfterTurn && histM.isNotEmpty()) tailSync()
    }

    // ── Nạp (Pre / Tail / Sync, ≤1 req) ──
    private enum class Kind { Pre, Tail, Sync }
    private class Pending(val kind: Kind, val from: Int, val n: Int, val tail: Boolean)

    /** Không gian token + pend; lưới backoff trên plan(). */
    fun pump() {
        tickHistLoading()
        /**
         * At most one request is outstanding, and nothing is sent during backoff.
         */
        if (pend != null || now() < backoffUntil) return
        /**
         * With no `hbase` and host scrollback at or above `maxLines`, only tail loads run and the
         * prebuffer is dropped.
         */
        if (hbase == null && hostHist >= maxLines) {
            if (!preBuf.isEmpty) preBuf.reset()
            if (histM.isNotEmpty()) {
                val histEnd = histFrom + histM.size
                // In-flight is passed as false because `pend` being null already rules out an
                // outstanding request.
                when (val p = GotmuxTail.plan(histEnd, absLive, now() - tailLastReq, false, chunk)) {
                    is GotmuxTail.Plan.Request -> { tailLastReq = now(); send(Kind.Tail, p.from, p.n, true) }
                    GotmuxTail.Plan.Drop -> wipeLoaded()
                    GotmuxTail.Plan.None -> Unit
                }
            }
            return
        }
        if (histM.isNotEmpty()) {
            val histEnd = histFrom + histM.size
            when (val p = GotmuxTail.plan(histEnd, absLive, now() - tailLastReq, false, chunk)) {
                is GotmuxTail.Plan.Request -> { tailLastReq = now(); send(Kind.Tail, p.from, p.n, true); return }
                GotmuxTail.Plan.Drop -> { wipeLoaded(); return }
                GotmuxTail.Plan.None -> Unit
            }
        }
        when (val a = preBuf.ask(boundary, floor, preTarget, chunk)) {
            is GotmuxPreBuffer.Ask.Request -> send(Kind.Pre, a.from, a.n, a.tail)
            GotmuxPreBuffer.Ask.Drop -> preBuf.reset()
            GotmuxPreBuffer.Ask.None -> Unit
        }
    }
    private fun send(kind: Kind, from: Int, n: Int, tail: Boolean) {
        // A negative `from` or non-positive `n` sends nothing and leaves `pend` as it was.
        if (from < 0 || n <= 0) return
        // The request is capped at `chunk`. For example, n = 500 with chunk = 200 asks for 200
        // lines.
        val nn = n.coerceAtMost(chunk)
        // The deadline lets `tickHistLoading` clear a request whose reply never arrives. Without
        // it, `pend` would block every later load.
        pend = Pending(kind, from, nn, tail); wantFrom = from; histLoadDeadline = now() + HIST_LOAD_TTL
        io.requestHistory(from, nn, hbase != null)
    }

    /** Dòng history trả về. Khớp `pend.from` (dẹp phản hồi trễ). */
    fun onHistory(start: Int, lines: List<L>) {
        val p = pend ?: return
        // A reply counts only if a request is pending and its start equals the requested `from`;
        // late or duplicate replies for an older request are dropped here.
        if (start != p.from) return
        pend = null; histLoadDeadline = null; wantFrom = -1
        // An empty reply starts a 1-second backoff, and `pump` sends nothing until it ends.
        if (lines.isEmpty()) { if (p.kind == Kind.Sync) tailInFlight = false; backoffUntil = now() + 1.0; return }
        when (p.kind) {
            Kind.Pre -> if (!preBuf.accept(start, lines, p.tail, boundary)) { preBuf.reset(); backoffUntil = now() + 1.0 }
            // Tail lines are appended only when they begin exactly at the current end of `histM`.
            // Any other start means the loaded history is no longer contiguous, so everything is
            // wiped.
            Kind.Tail -> { if (start == histFrom + histM.size) { histM.addAll(lines); while (histM.size > maxLines) { histM.removeAt(0); histFrom += 1; preBuf.reset() } } else wipeLoaded() }
            Kind.Sync -> applyTailSync(start, lines)
        }
        // Only one follow-up runs: paging takes priority over silent drain, and `pump` runs only
        // when neither is active.
        if (pageQ.waiting) drainPages(_lastPage) else if (silentGoal > 0) silentDrain(false) else pump()
        // Một lần append có thể vượt cửa sổ; token tail giữ đuôi ổn định nên LT thấy nút theo bề dày thật.
        if (keepHistAfterTurn && histM.isNotEmpty() && p.kind != Kind.Sync) tailSync()
    }

    /** Đẩy n thành viên đệm vào kề histM, xoá anchor; trả số đã lấy. */
    fun pull(n: Int): Int {
        // Buffered lines are pulled only if they end exactly at `boundary`; otherwise they would
        // leave a gap.
        if (preBuf.isEmpty || preBuf.end != boundary) return 0
        val room = maxLines - histM.size
        if (room <= 0) return 0
        val taken = preBuf.take(minOf(n, room)); if (taken.isEmpty()) return 0
        // For example, boundary 1000 with 200 lines taken gives a `histFrom` of 800.
        val newFrom = boundary - taken.size
        histM.addAll(0, taken); histFrom = newFrom; anchorAbs = null
        io.histInserted(taken.size); pump(); return taken.size
    }
    /** RI (host cho segment). Trả tổng kéo miễn phí. Nếu không kéo được nạp ISOLATED (RI-after-miss). */
    fun onNearTop(): Int {
        if (anchorAbs == null && histM.isEmpty()) anchorAbs = absLive
        val k = pull(chunk)
        if (k == 0) pump()
        return k
    }

    // ── Paging (token miễn phí → gọi tap → vòng drain gọi step()) ──
    /** Tick trang (khi chạm viền). args là tham số (domain yên dòng; pixel không làm tính yên). */
    fun pageUp(pagePts: Double, top: Double, minTop: Double, cellH: Double): GotmuxPager.Step {
        // With nothing to page, no tap is queued and a zero step is returned.
        if (hostHist == 0 && histM.isEmpty() && preBuf.isEmpty) return GotmuxPager.Step(0, 0.0, 0.0)
        if (histM.isEmpty() && anchorAbs == null) anchorAbs = absLive
        pageQ.tap(pagePts, now())
        // The geometry is stored so that the drain started from `onHistory` can reuse the last
        // tap's values.
        pageArgs = doubleArrayOf(top, minTop, cellH)
        return drainPages(GotmuxPager.Step(0, 0.0, 0.0), top, minTop, cellH)
    }
    private var pageArgs: DoubleArray? = null
    /** Vòng drain trang: giải phóng territory mới hút token. Token sai-pane hết hạn. */
    private fun drainPages(last: GotmuxPager.Step): GotmuxPager.Step {
        val a = pageArgs ?: return last
        return drainPages(last, a[0], a[1], a[2])
    }
    private fun drainPages(last: GotmuxPager.Step, top: Double, minTop: Double, cellH: Double): GotmuxPager.Step {
        if (pageQ.expired(now())) { pageQ.cancel(); return last }
        val contiguous = !preBuf.isEmpty && preBuf.end == boundary      // đệm liền kề biên nạp
        // No more history exists once the next line to fetch would start at or below `floor`.
        val noMore = (if (contiguous) preBuf.from else boundary) <= floor  // ranh host RỖNG ⇒ biên nạp + hút = nguồn
        val st = GotmuxPager.step(pageQ.remain, top, minTop, cellH,
            if (contiguous) preBuf.count else 0, maxLines - histM.size, noMore)
        if (st.take > 0) pull(st.take)
        pageQ.settle(st.remain)                  // Top chậm; run mới tự khởi
        _lastPage = st
        if (pageQ.waiting) pump()                // vòng drain: nạp territory mới / bù đệm
        return st
    }

    // ── Silent (sau [lệnh]/search: dựng backlog ngầm, không bước cuộn) ──
    fun beginSilent(histOn: Boolean) {
        if (!histOn) return
        if (hostHist > 0 && histM.size < maxLines) {
            lastLoadAt = now()
            // The goal is capped by `maxLines`; with the defaults it is 400. Silent mode gives up
            // after 6 seconds.
            silentGoal = minOf(maxLines, preTarget); silentDeadline = now() + 6.0
            if (histM.isEmpty()) { anchorAbs = absLive; preBuf.trim(absLive) }
            silentDrain(false)
            if (silentGoal > 0) pump()
        }
    }
    // The anchor is cleared only if no loaded lines, paging or request still depend on it.
    fun endSilent() { val was = silentGoal > 0; silentGoal = 0; silentDeadline = null; if (was && histM.isEmpty() && !pageQ.waiting && pend == null) anchorAbs = null }
    sealed class SilentDrain { object Idle : SilentDrain(); object Ended : SilentDrain(); object RetryTouch : SilentDrain(); object Pumping : SilentDrain(); data class Inserted(val n: Int) : SilentDrain() }
    fun silentDrain(touching: Boolean): SilentDrain {
        if (silentGoal <= 0) return SilentDrain.Idle
        val dl = silentDeadline; if (dl != null && now() > dl) { endSilent(); return SilentDrain.Ended }
        if (touching) return SilentDrain.RetryTouch
        var inserted = 0
        // Silent drain pulls only when the buffer holds nothing in `held` and ends at `boundary`.
        val adjacent = preBuf.held.isEmpty() && !preBuf.isEmpty && preBuf.end == boundary
        val headroom = maxOf(0, maxLines - histM.size)
        if (adjacent) {
            val need = maxOf(0, silentGoal - histM.size)
            val take = minOf(preBuf.count, minOf(need, headroom))
            if (take > 0) { val n = pull(take); if (n > 0) { keepHistAfterTurn = true; inserted = n } }
        }
        // Silent mode also ends when the boundary reaches `floor`, since the host has no older
        // lines left.
        val done = histM.size >= silentGoal || histM.size >= maxLines || boundary <= floor
        return when {
            done -> { endSilent(); if (inserted > 0) SilentDrain.Inserted(inserted) else SilentDrain.Ended }
            inserted > 0 -> { pump(); SilentDrain.Inserted(inserted) }
            else         -> { pump(); SilentDrain.Pumping }
        }
    }

    /** Dropped-only: handoff thỏa bằng live không được đụng. */
    fun dropHistIfGiaoLive(histRows: List<String>, liveRows: List<String>): Boolean {
        if (histM.isEmpty() || !GotmuxOverlap.histGiaoLive(histRows, liveRows)) return false
        wipeLoaded(); return true
    }

    // ── Tail-sync sau diff mở rộng ──
    private fun resetTailSync() { tailInFlight = false }
    sealed class TailSync { object None : TailSync(); object Idle : TailSync(); object Dropped : TailSync(); data class Request(val from: Int, val n: Int) : TailSync() }
    fun tailSync(): TailSync {
        // Tail sync needs a known absolute start; `histFrom` is -1 whenever nothing is loaded.
        if (keepHistAfterTurn && histM.isNotEmpty() && histFrom >= 0) {
            val histEnd = histFrom + histM.size
            return when (val p = GotmuxTail.plan(histEnd, absLive, now() - tailLastReq, tailInFlight, chunk)) {
                GotmuxTail.Plan.None -> TailSync.None
                GotmuxTail.Plan.Drop -> { keepHistAfterTurn = false; TailSync.Dropped }
                is GotmuxTail.Plan.Request -> {
                    if (pend != null || now() < backoffUntil) return TailSync.None
                    tailLastReq = now(); tailInFlight = true; send(Kind.Sync, p.from, p.n, true); TailSync.Request(p.from, p.n)
                }
            }
        }
        // Keep mode has nothing to follow once history is empty, so it is turned off.
        if (keepHistAfterTurn && histM.isEmpty()) keepHistAfterTurn = false
        return TailSync.Idle
    }

    private fun applyTailSync(start: Int, lines: List<L>) {
        tailInFlight = false
        if (keepHistAfterTurn && histFrom >= 0 && lines.isNotEmpty() &&
            start == histFrom + histM.size) {
            histM.addAll(lines)
            // Trimming from the front advances `histFrom` by one per removed line, so `histM[0]`
            // keeps its absolute index. The prebuffer is reset because its end no longer touches
            // `boundary`.
            while (histM.size > maxLines) { histM.removeAt(0); histFrom += 1; preBuf.reset() }
        } else if (keepHistAfterTurn) {
            keepHistAfterTurn = false
        }
    }

    // Test-only hook.
    fun markKeepForTest(v: Boolean = true) { keepHistAfterTurn = v }

    // ── Wipe 3 tầng ──
    fun applySnapshotPolicy(atBottom: Boolean, pinBottom: Boolean): Boolean {
        // Tầng 2: chạm đáy host thì lịch sử nạp hiểu là live mới (không bắt user tap ghim).
        if (atBottom && pinBottom && histM.isNotEmpty()) { wipeLoaded(); return true }
        return false
    }
    fun decideWipe(histOn: Boolean, nowMs: Long, ignoreUntilMs: Long, follow: Boolean, atBottom: Boolean, tracking: Boolean, dragging: Boolean, decelerating: Boolean): Boolean {
        if (!GotmuxWipeGate.allow(histOn, nowMs, ignoreUntilMs)) return false
        if (!GotmuxHistPolicy.shouldWipeAtBottom(follow, atBottom, tracking, dragging, decelerating, keepHistAfterTurn, histM.size)) return false
        wipeLoaded(); return true
    }
    /** Nối trước histM (sync), trần neo đỉnh, trả số đã nối. */
    fun prepend(lines: List<L>): Int {
        if (lines.isEmpty()) return 0
        histM.addAll(0, lines)
        if (histFrom >= 0) histFrom -= lines.size
        // This trims from the end, keeping the newly prepended top lines. `histFrom` is moved
        // up by the prepended count above.
        while (histM.size > maxLines) histM.removeAt(histM.size - 1)
        return lines.size
    }
    fun clearAll() {
        histM.clear(); anchorAbs = null; histFrom = -1; hostHist = 0; hbase = null
        pend = null; histLoadDeadline = null; wantFrom = -1; preBuf.reset(); pageQ.cancel(); endSilent(); keepHistAfterTurn = false; resetTailSync()
    }
    fun cancelPageDebt() = pageQ.cancel()   // cuộn tay ngắt trang tự động
    /** Reset phiên, giữ identity host. */
    fun resetSession() {
        pageQ.cancel(); preBuf.reset(); pulse.cancel()
        anchorAbs = null; tailLastReq = -1e9; tailInFlight = false; pend = null; histLoadDeadline = null
        wantFrom = -1; backoffUntil = -1e9
        endSilent(); keepHistAfterTurn = false; resetTailSync()
    }

    /** Lập kế hoạch nạp đuôi; nếu là Request thì đánh dấu đang bay. */
    fun planTail(histEnd: Int, absLive: Int, chunkMax: Int): GotmuxTail.Plan {
        val p = GotmuxTail.plan(histEnd, absLive, now() - tailLastReq, tailInFlight, chunkMax)
        // Marking in flight here means the caller must call `tailDone` when the reply arrives, or
        // later plans see the request as still outstanding.
        if (p is GotmuxTail.Plan.Request) { tailLastReq = now(); tailInFlight = true }
        return p
    }
    fun tailDone() { tailInFlight = false }
}
