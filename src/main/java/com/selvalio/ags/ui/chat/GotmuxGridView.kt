/*
 * Renders a terminal-style grid in which rows of loaded history sit above the rows of the current
 * snapshot, forming one vertical strip that scrolls by the pixel offset scrollY. Data arrives
 * through feedHostHist, feedHistory, prependHistory and applySnapshot. These update the history
 * controller, re-measure cells, rebuild the per-row link lists and keep scrollY in range before
 * invalidating. onDraw, cellAt and hrefAt all map a pixel y to a combined row with floor((y +
 * scrollY) / cellHeightPx); indices below histLines.size are history and the rest are snapshot
 * rows. Touch handling separates vertical scrolling, horizontal hand-off to the parent, link taps
 * and long presses, while timed work (silent reloads, turn-end pulses, heal retries) runs as
 * main-thread runnables that suspendWork and resetSession cancel.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewOutlineProvider
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import com.selvalio.ags.chat.gotmux.GotmuxLinkTap
import com.selvalio.ags.chat.gotmux.GotmuxNhay
import com.selvalio.ags.chat.gotmux.GotmuxPathFind
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.chat.gotmux.Clock
import com.selvalio.ags.chat.gotmux.GotmuxCellH
import com.selvalio.ags.chat.gotmux.GotmuxFlags
import com.selvalio.ags.chat.gotmux.GotmuxGlyph
import com.selvalio.ags.chat.gotmux.GotmuxHealGate
import com.selvalio.ags.chat.gotmux.GotmuxHistController
import com.selvalio.ags.chat.gotmux.GotmuxHistPolicy
import com.selvalio.ags.chat.gotmux.GotmuxLinkResolve
import com.selvalio.ags.chat.gotmux.GotmuxLogic
import com.selvalio.ags.chat.gotmux.GotmuxPager
import com.selvalio.ags.chat.gotmux.GotmuxPlain
import com.selvalio.ags.chat.gotmux.GotmuxScroll
import com.selvalio.ags.chat.gotmux.GotmuxSnapshotDoc
import com.selvalio.ags.chat.gotmux.LinkTapGate
import com.selvalio.ags.chat.gotmux.TurnEndPulse
import com.selvalio.ags.chat.gotmux.ZzzTrailing
import com.selvalio.ags.util.AgsLog
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max

/**
 * GotmuxGridView — vẽ lưới snapshot gotmux cùng phần lịch sử nạp phía trên,
 * cuộn dọc, chạm mở link và nhấn giữ để mở bản snapshot.
 */
class GotmuxGridView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Null until applySnapshot runs and again after clear; while it is null onDraw paints only the
     * background and hit tests return null.
     */
    private var snap: GotmuxLogic.Snapshot? = null
    /**
     * Passed as the follow flag when healSilent considers a wipe, and checked by the turn-end
     * reload and pulse logic, which skip work while it is false.
     */
    @JvmField var followBottom = true

    /** Bật theo đuôi thì cuộn về đáy ngay. */
    fun setFollowBottom(on: Boolean) { followBottom = on; if (on) scrollToBottom() }

    /** Bytes gõ từ bàn phím (qua [GotmuxInputConnection]) cho terminal. */
    var onTypedBytes: ((ByteArray) -> Unit)? = null
    /** Chạm link an toàn / đường dẫn tuyệt đối (path, "dòng[:cột]"); không đặt thì link mở ngoài app. */
    var onOpenUrl: ((String) -> Unit)? = null
    var onOpenPath: ((String, String) -> Unit)? = null
    /** Chạm trơn (không link, không cuộn) xin bàn phím gõ thẳng. */
    var onRequestFocus: (() -> Unit)? = null

    /**
     * Reference point for move deltas. While scrolling, downY is advanced to each move's y, so dy
     * is incremental; downX stays at the press point.
     */
    private var downX = 0f
    private var downY = 0f

    /**
     * Called after every snapshot, every applied scroll move and scrollToBottom with
     * isAtBottom(); repeated identical values are not filtered out.
     */
    var onAtBottomChanged: ((Boolean) -> Unit)? = null

    /**
     * Receives pageUpDimmed() after any change to history, snapshot or scroll that may affect it;
     * it is not deduplicated.
     */
    var onPageUpDimmedChanged: ((Boolean) -> Unit)? = null

    /**
     * Invoked through the Io object set in init whenever the history controller asks for rows
     * (from, count, absolute flag).
     */
    var onRequestHistory: ((Int, Int, Boolean) -> Unit)? = null

    /**
     * Default foreground and background: drawRow resolves cell colours against them and the cursor
     * outline uses themeFg. textPaint copies themeFg only once, at construction.
     */
    var themeFg: Int = Color.parseColor("#D0D4DE")
    var themeBg: Int = Color.parseColor("#0B1020")

    /**
     * Written only by measureCells and zero before the first measure, which is why the drawing and
     * hit-test code coerces them to at least 1.
     */
    var cellWidthPx = 0f; private set
    var cellHeightPx = 0f; private set
    /**
     * Grid size of the last snapshot, 80x24 until one arrives; rows sizes the snapshot part of
     * maxScroll and cols drives font fitting.
     */
    var cols = 80; private set
    var rows = 24; private set
    /**
     * 0 puts the first history row at the top of the view; maxScroll() puts the last snapshot row
     * at the bottom.
     */
    private var scrollY = 0f
    /**
     * trackingScroll is set once a move passes 12px vertically, and draggingScroll once a move is
     * actually applied. Both are cleared on up and cancel, and while either is set, heal wipes,
     * pulses and silent drains hold off.
     */
    private var trackingScroll = false
    private var draggingScroll = false

    /**
     * Shared mutable paint: measureCells shrinks its size, and drawRow changes colour, bold, skew
     * and underline for every cell, so no style survives between cells.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.MONOSPACE
        textSize = 36f
        color = themeFg
    }
    private val bgPaint = Paint()

    private val cursorPaint = Paint().apply {
        style = Paint.Style.STROKE; strokeWidth = 2f; color = Color.WHITE
    }
    /**
     * Owns the history rows and the paging and silent-load state; its lines are the rows drawn
     * above the snapshot.
     */
    val hist = GotmuxHistController<List<GotmuxLogic.Cell>>()
    private val histLines: List<List<GotmuxLogic.Cell>> get() = hist.lines

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val longPressTimeout = ViewConfiguration.getLongPressTimeout().toLong()
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var touchStartMs = 0L
    private var touchWasScrolling = false
    private var longPressFired = false
    /**
     * Link under the finger at press time. A long press clears it so that the release does not
     * also open it.
     */
    private var lastLink: GotmuxLinkTap.Dich? = null
    /**
     * Posted on press and cancelled by movement beyond slop, by the start of a scroll, by
     * horizontal hand-off, and on up or cancel. If it runs, it marks the gesture as a long press
     * and opens the snapshot sheet at the press point.
     */
    private val longPressRunnable = Runnable {
        longPressFired = true
        lastLink = null
        performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
        presentSnapshot(touchStartX, touchStartY)
    }

    /** Link theo từng hàng của snapshot. */
    private var snapLinks: List<List<String?>> = emptyList()

    /** Link theo từng hàng lịch sử (cùng chỉ số với `histLines`). */
    private var histLinks: List<List<String?>> = emptyList()

    /**
     * When true, measureCells keeps the current text size and only derives the cell size from it.
     */
    @JvmField var holdFont = false
    fun setHoldFont(on: Boolean) { holdFont = on }

    /**
     * Set 200ms ahead whenever rows are inserted above. Scroll moves inside that window return
     * without touching scrollY, and the value is also passed to decideWipe.
     */
    private var ignoreUntilMs = 0L

    private  var showSeparator = true

    /**
     * Half-transparent stroke for the line drawn under the last history row.
     */
    private val sepPaint = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 2f; color = Color.parseColor("#66888899") }

    /**
     * Fired on every scroll move that ends below the early-history threshold, so a single drag can
     * call it many times.
     */
    var onHistoryNearTop: (() -> Unit)? = null

    /**
     * Re-posted every 300ms for as long as silentDrain reports that a touch blocks it; any other
     * result only triggers a redraw.
     */
    private val silentRetry = object : Runnable {
        override fun run() {
            // Còn bị chạm-cuộn chặn thì thử lại sau 300ms.
            if (hist.silentDrain(false) is GotmuxHistController.SilentDrain.RetryTouch) postDelayed(this, 300)
            else invalidate()
        }
    }

    /**
     * Clips drawing to the view bounds and routes the history controller's callbacks back into
     * this view.
     */
    init {
        clipToOutline = true
        outlineProvider = ViewOutlineProvider.BOUNDS
        hist.io = object : GotmuxHistController.Io {
            // Rows inserted above push everything down by count rows. For example, 3 rows at a
            // 40px cell height add 120px to scrollY, so the same content stays under the viewport.
            override fun histInserted(count: Int) {
                // Giữ nguyên vị trí đang xem khi chèn hàng lên trên.
                scrollY += count * cellHeightPx
                ignoreUntilMs = Clock.nowMs() + 200
                rebuildHistLinks(); invalidate(); publishPageUpDimmed()
            }
            override fun requestHistory(from: Int, n: Int, abs: Boolean) { onRequestHistory?.invoke(from, n, abs) }
        }
    }

    /**
     * Main-looper handler shared by the zzz debounce, heal retries and pulse timers, so all of
     * them run on the main thread and removeCallbacks on it cancels them.
     */
    private val zzzHandler = Handler(Looper.getMainLooper())
    /**
     * Rate limit for heal wipes, queried with the current time in seconds.
     */
    private val healGate = GotmuxHealGate()
    private var healRetry: Runnable? = null

    /** Gộp tín hiệu zzz, bắn sau 400ms. */
    private val zzzTrailing = ZzzTrailing(
        400L,
        { ms, run -> val tok = Runnable { run() }; zzzHandler.postDelayed(tok, ms); tok },
        { tok -> zzzHandler.removeCallbacks(tok as Runnable) },
        { if (GotmuxFlags.current.healSilent) healSilent("zzz") },
    )

    /**
     * The only queued pulse runnable. schedulePulse and cancelTurnPulses remove it before
     * replacing or clearing it, so at most one is pending.
     */
    private var pulseWork: Runnable? = null

    /**
     * The check runs only in debug builds; release builds skip it entirely.
     */
    private fun assertMain() {
        if (BuildConfig.DEBUG && Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("GotmuxGridView phải gọi ở luồng main")
        }
    }

    /**
     * Hands the host's history count and base to the controller, then republishes the dimmed
     * state, which depends on the controller's counts.
     */
    fun feedHostHist(histCount: Int, hbase: Int?) { assertMain(); hist.onSnapshot(histCount, hbase); publishPageUpDimmed() }

    /**
     * Links are rebuilt after the rows are merged, because histLinks must stay index-aligned with
     * histLines.
     */
    fun feedHistory(from: Int, lines: List<List<GotmuxLogic.Cell>>) { assertMain(); hist.onHistory(from, lines); rebuildHistLinks(); publishPageUpDimmed() }

    fun histNearTopV8() { assertMain(); hist.onNearTop() }

    /**
     * Never below 10px, so a zero-height view still yields a positive clip rect and a sensible
     * maxScroll.
     */
    fun usableHeight(): Float = max(10f, height.toFloat())

    /**
     * Asks the controller for one page's movement from the current offset, then subtracts it from
     * scrollY without going above minTop. The return value is the controller's requested scroll,
     * not the distance actually moved after clamping.
     */
    fun pageUp(): Float {
        assertMain()
        val page = GotmuxPager.pagePts(height.toDouble(), 0.0)
        // Không có lịch sử thì không cuộn lên quá vùng trống đầu màn hình.
        val minTop = if (histLines.isEmpty()) leadingBlankLiveHeight().toDouble() else 0.0
        val st = hist.pageUp(page, scrollY.toDouble(), minTop, cellHeightPx.toDouble())
        scrollY = (scrollY - st.scroll.toFloat()).coerceAtLeast(minTop.toFloat())
        clampScrollFloor()
        invalidate()
        return st.scroll.toFloat()
    }

    /**
     * Bottom state is sampled before anything changes, so the later pinBottom check scrolls down
     * only if the user was already at the bottom. Cells are measured before clampScrollFloor and
     * the link rebuild, because both rely on the new cell size and column count.
     */
    fun applySnapshot(s: GotmuxLogic.Snapshot, pinBottom: Boolean) {
        assertMain()
        val atBot = isAtBottom()
        val histOn = GotmuxFlags.current.hist
        // The wipe decision takes the flag, the current time, the insert-ignore window, the follow
        // and bottom states, and touch state. A wipe sends the offset back to 0.
        if (hist.decideWipe(histOn, Clock.nowMs(), ignoreUntilMs, pinBottom, atBot, trackingScroll, draggingScroll, false)) {
            scrollY = 0f
        }
        snap = s
        cols = s.cols
        rows = s.rows
        measureCells()
        clampScrollFloor()
        rebuildSnapLinks()
        if (BuildConfig.DEBUG) {
            val fit = GotmuxGlyph.fitsCols(width.toFloat(), cellWidthPx, s.cols, hPadPx())
            AgsLog.d("gotmux cols host=${s.cols} draw=${s.cols} cellW=${"%.2f".format(cellWidthPx)} capacity=${visibleCols()} fit=$fit")
        }
        // With history on, rows overlapping the live viewport may be dropped, the separator
        // follows the controller policy, and a tail sync runs if the controller keeps history
        // after a turn.
        if (histOn) {
            dropIfGiao(s)
            syncSeparator(pinBottom)
            if (hist.keepHistAfterTurn) hist.tailSync()
        } else {
            // With history off, the separator follows pinBottom and the bottom state sampled
            // before this update.
            showSeparator = GotmuxHistPolicy.showSeparator(pinBottom, atBot)
        }
        if (pinBottom && atBot) scrollToBottom()
        invalidate()
        // Reported after the possible scrollToBottom, so listeners see the final position.
        onAtBottomChanged?.invoke(isAtBottom())
        publishPageUpDimmed()
    }

    /**
     * Compares history and live rows as plain text. If the controller drops the history, the
     * offset restarts at 0.
     */
    private fun dropIfGiao(s: GotmuxLogic.Snapshot) {
        val histRows = histLines.map { GotmuxPlain.row(it) }
        val liveRows = GotmuxPlain.viewport(s)
        if (hist.dropHistIfGiaoLive(histRows, liveRows)) scrollY = 0f
    }

    private fun syncSeparator(follow: Boolean) {
        showSeparator = GotmuxHistPolicy.showSeparator(follow, isAtBottom())
    }

    /**
     * Same wipe decision as applySnapshot, but with the current bottom state. It runs after every
     * scroll move and release with follow=true, and from healSilent with followBottom.
     */
    private fun wipeHistIfBottomFollow(follow: Boolean) {
        val histOn = GotmuxFlags.current.hist
        if (hist.decideWipe(histOn, Clock.nowMs(), ignoreUntilMs, follow, isAtBottom(), trackingScroll, draggingScroll, false)) {
            scrollY = 0f
            invalidate()
        }
    }

    /**
     * Does nothing when history is off. Any pending retry is cleared before a new silent load
     * starts; if the load is active while a scroll gesture is tracked, draining is retried every
     * 300ms through silentRetry.
     */
    fun beginSilentLoad() {
        assertMain()
        if (!GotmuxFlags.current.hist) return
        removeCallbacks(silentRetry)
        hist.beginSilent(true)
        if (hist.silentActive && trackingScroll) postDelayed(silentRetry, 300)
        invalidate()
    }

    /**
     * Signals arriving within 400ms collapse into one trailing call, which runs healSilent when
     * the flag is set.
     */
    fun zzzSignal() {
        assertMain()
        zzzTrailing.signal()
    }

    /**
     * With no touch in progress, the wipe happens only if healGate allows it for the current
     * second. During a touch, each call replaces the pending retry with one 400ms later, so a
     * single retry keeps rescheduling until the touch ends.
     */
    fun healSilent(why: String) {
        assertMain()
        if (!GotmuxFlags.current.healSilent) return
        if (snap == null) return
        if (!trackingScroll && !draggingScroll) {
            if (!healGate.allow(Clock.nowSec())) return
            wipeHistIfBottomFollow(followBottom)
            invalidate()
            return
        }
        // Đang chạm-cuộn: hoãn 400ms rồi thử lại.
        healRetry?.let { zzzHandler.removeCallbacks(it) }
        val r = Runnable {
            healRetry = null
            healSilent(why)
        }
        healRetry = r
        zzzHandler.postDelayed(r, 400L)
    }

    /**
     * Cancels every timer this view posts and tells the controller to drop page debt and end
     * silent mode; the snapshot and scroll offset are left as they are.
     */
    fun suspendWork() {
        assertMain()
        cancelTurnPulses()
        zzzTrailing.cancelPending()
        healRetry?.let { zzzHandler.removeCallbacks(it) }
        healRetry = null
        removeCallbacks(silentRetry)
        hist.cancelPageDebt()
        hist.endSilent()
    }

    /**
     * Cancels the same timers as suspendWork, but ends with the controller's session reset instead
     * of its page and silent cleanup.
     */
    fun resetSession() {
        assertMain()
        cancelTurnPulses()
        zzzTrailing.cancelPending()
        healRetry?.let { zzzHandler.removeCallbacks(it) }
        healRetry = null
        removeCallbacks(silentRetry)
        hist.resetSession()
    }

    /**
     * Starts a silent load only if the flag is on, a snapshot exists, and the controller agrees
     * given its history count, follow and bottom state, touch and whether paging is in progress.
     */
    fun loadAnswerOnTurnEnd() {
        assertMain()
        if (!GotmuxFlags.current.turnEndReload) return
        val s = snap ?: return
        val touching = trackingScroll || draggingScroll
        val paging = hist.loading
        if (!hist.canLoadOnTurnEnd(s.hist, followBottom, isAtBottom(), touching, paging)) return
        beginSilentLoad()
    }

    /**
     * The pulse clock starts 0.4s before now, together with the snapshot's history count, and the
     * first delay is scheduled at once.
     */
    fun startTurnPulses() {
        assertMain()
        if (!GotmuxFlags.current.turnEndReload) return
        val s = snap ?: return
        hist.pulse.start(Clock.nowSec() - 0.4, s.hist)
        schedulePulse()
    }

    fun cancelTurnPulses() {
        assertMain()
        hist.pulse.cancel()
        pulseWork?.let { zzzHandler.removeCallbacks(it) }
        pulseWork = null
    }

    /**
     * nextDelay is given in seconds, and null ends the chain. For example, 0.25 becomes a 250ms
     * post; a negative delay is posted with 0ms.
     */
    private fun schedulePulse() {
        pulseWork?.let { zzzHandler.removeCallbacks(it) }
        pulseWork = null
        val d = hist.pulse.nextDelay(Clock.nowSec()) ?: return
        val r = Runnable {
            pulseWork = null
            firePulse()
        }
        pulseWork = r
        zzzHandler.postDelayed(r, (1000 * d).toLong().coerceAtLeast(0L))
    }

    /**
     * Without a snapshot, the pulses are cancelled and nothing is rescheduled. Otherwise the first
     * failing condition, checked in this order, becomes the block reason handed to pulse.fire. The
     * chain is rescheduled whatever the action, and it stops only when nextDelay returns null.
     */
    private fun firePulse() {
        val s = snap ?: run { hist.pulse.cancel(); return }
        val touching = trackingScroll || draggingScroll
        val busy = hist.loading || hist.silentActive
        // Lý do bỏ qua nhịp này (null = được chạy).
        val blocked = when {
            s.hist <= 0 -> "hist==0"
            !followBottom -> "followBottom=false"
            !isAtBottom() -> "atBottom=false"
            touching -> "touching"
            busy -> "busy"
            else -> null
        }
        // On Run, a tail sync is preferred when history is kept after a turn and rows are loaded;
        // otherwise a silent load starts.
        when (hist.pulse.fire(s.hist, blocked)) {
            is TurnEndPulse.Action.Run ->
                if (hist.keepHistAfterTurn && histLines.isNotEmpty()) hist.tailSync() else beginSilentLoad()
            is TurnEndPulse.Action.Skip, is TurnEndPulse.Action.Stop -> { }
        }
        schedulePulse()
    }

    /**
     * True only when nothing lies above: no snapshot or a snapshot reporting zero history, no
     * loaded rows, and a controller preCount of 0.
     */
    fun pageUpDimmed(): Boolean = (snap?.hist ?: 0) == 0 && histLines.isEmpty() && hist.preCount == 0

    private fun publishPageUpDimmed() {
        onPageUpDimmedChanged?.invoke(pageUpDimmed())
    }

    /**
     * Returns 0 without moving when the pager button flag is off or paging up is dimmed; otherwise
     * returns pageUp's result.
     */
    fun scrollPageUp(): Float {
        assertMain()
        if (!GotmuxFlags.current.pagerButton) return 0f
        if (pageUpDimmed()) return 0f
        return pageUp()
    }

    /**
     * Empty input causes no redraw. The offset grows by the row count the controller reports times
     * the cell height; for example, 5 rows at 40px add 200px, so the visible content does not
     * jump.
     */
    fun prependHistory(lines: List<List<GotmuxLogic.Cell>>) {
        if (lines.isEmpty()) return
        val addH = hist.prepend(lines) * cellHeightPx
        scrollY += addH
        ignoreUntilMs = Clock.nowMs() + 200
        rebuildHistLinks()
        invalidate()
        publishPageUpDimmed()
    }

    fun bottomChromePx(): Float = 0f

    /**
     * Before layout (width 0) this reports the snapshot's cols. After layout it is the number of
     * whole cells that fit the usable width, at least 1; for example, 1000px at 12.5px per cell
     * gives 80.
     */
    fun visibleCols(): Int {
        val cw = cellWidthPx.coerceAtLeast(1f)
        return if (width <= 0) cols else floor(usableWidth() / cw).toInt().coerceAtLeast(1)
    }

    /**
     * Drops the snapshot, all history and links, and returns to the top; the next draw shows only
     * the background.
     */
    fun clear() {
        snap = null; hist.clearAll(); snapLinks = emptyList(); histLinks = emptyList(); scrollY = 0f; invalidate(); publishPageUpDimmed()
    }

    // Đọc pref `noJoinLink`; prefs lỗi ⇒ false.
    private fun noJoinLink(): Boolean = try { context.getSharedPreferences("ags.gotmux", Context.MODE_PRIVATE).getBoolean("noJoinLink", false) } catch (_: Throwable) { false }

    /**
     * Computed from the cells, the soft-wrap flags, the column count and the noJoinLink pref. It
     * must run whenever snap changes so that the indices line up with s.cells.
     */
    private fun rebuildSnapLinks() {
        val s = snap ?: run { snapLinks = emptyList(); return }
        snapLinks = GotmuxLinkResolve.findCellLinks(s.cells, s.wrap, s.cols, noJoinLink())
    }
    private fun rebuildHistLinks() {
        // Hàng lịch sử dùng số cột của snapshot.
        val c = snap?.cols ?: cols
        histLinks = GotmuxLinkResolve.findCellLinks(histLines, null, c, noJoinLink())
    }

    /**
     * Anything within 2px of maxScroll counts as the bottom, which absorbs float rounding in the
     * offset.
     */
    fun isAtBottom(): Boolean = scrollY >= maxScroll() - 2f
    /**
     * Strip height minus the visible height, floored at 0. For example, 100 history rows plus 24
     * live rows at 40px make 4960px; with 1200px visible the maximum is 3760.
     */
    private fun maxScroll(): Float {
        val total = histLines.size * cellHeightPx + rows * cellHeightPx
        return max(0f, total - usableHeight())
    }

    private fun leadingBlankLiveHeight(): Float =
        snap?.let { GotmuxScroll.leadingBlankHeight(it.cells, cellHeightPx) } ?: 0f

    /**
     * With loaded history the floor is 0 and nothing changes here. Without history, the offset is
     * passed through blankFloorTop and replaced only when shouldSetOffset says so.
     */
    private fun clampScrollFloor() {
        // Chỉ khi chưa có lịch sử: giữ vùng trống đầu màn hình làm mức cuộn tối thiểu.
        if (histLines.isNotEmpty()) return
        val next = GotmuxScroll.blankFloorTop(scrollY, leadingBlankLiveHeight(), maxScroll())
        if (GotmuxScroll.shouldSetOffset(scrollY, next)) scrollY = next
    }

    /**
     * Also republishes the dimmed state, because this is called from paths that change history.
     */
    fun scrollToBottom() {
        assertMain()
        scrollY = maxScroll(); invalidate(); publishPageUpDimmed()
        onAtBottomChanged?.invoke(isAtBottom())
    }

    /**
     * Left and right padding of 4dp each; at density 2.75 that is 11px.
     */
    fun hPadPx(): Float = (GotmuxGlyph.H_PAD_DP * resources.displayMetrics.density)
    fun usableWidth(): Float = GotmuxGlyph.usableWidth(width.toFloat(), hPadPx())

    fun glyphCellW(): Float = GotmuxGlyph.cellW(textPaint)

    // Đo ô trên Paint tạm với cỡ chữ sp cho trước, không đụng textPaint.
    fun userCellMetrics(sp: Float): Pair<Float, Float> {
        val p = Paint(textPaint).apply {
            textSize = sp * resources.displayMetrics.scaledDensity
            isFakeBoldText = false; textSkewX = 0f; isUnderlineText = false
        }
        val fm = p.fontMetrics
        // Same height formula as measureCells, so the pair matches what that font size would
        // measure without any fitting shrink.
        val h = GotmuxCellH.height(fm.ascent, fm.descent, fm.leading, GotmuxFlags.current.cellH, resources.displayMetrics.density)
        return (GotmuxGlyph.cellW(p) to h)
    }

    /** Thu nhỏ chữ (tối đa 24 lần, không dưới 8sp) tới khi `cols` cột vừa bề rộng, trừ khi `holdFont`. */
    private fun measureCells() {
        val usable = usableWidth()
        val minPx = 8f * resources.displayMetrics.scaledDensity
        if (usable > 0f && cols > 0 && !holdFont) {
            for (attempt in 0 until 24) {
                val gw = glyphCellW()
                // Stops when the glyph width is unusable or cols cells fit within usable width
                // plus half a pixel.
                if (gw <= 0f || cols * gw <= usable + 0.5f) break
                // The ratio is clamped to 0.5..0.999, so each step shrinks by at least 0.1% and at
                // most half, and never below 8sp. For example, 80 cols at 14px in 1000px gives a
                // ratio of 0.893.
                val next = (textPaint.textSize * (usable / (cols * gw)).coerceIn(0.5f, 0.999f)).coerceAtLeast(minPx)
                // Ends the loop when the size can no longer shrink, which happens once it has
                // reached the 8sp floor.
                if (next >= textPaint.textSize - 0.01f) break
                textPaint.textSize = next
                if (textPaint.textSize <= 0.01f + minPx) break
            }
        }
        // Cell metrics are always recomputed from the final text size, including when holdFont
        // skips fitting or the width is still 0.
        cellWidthPx = glyphCellW()
        val fm = textPaint.fontMetrics
        cellHeightPx = GotmuxCellH.height(fm.ascent, fm.descent, fm.leading, GotmuxFlags.current.cellH, resources.displayMetrics.density)
    }
    /**
     * The bottom state is sampled against the old height before re-measuring, and the view sticks
     * to the bottom if it was there before or is there after the change.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val oldTotal = histLines.size * cellHeightPx + rows * cellHeightPx
        val wasAtBottom = scrollY >= max(0f, oldTotal - max(10f, oldh.toFloat())) - 2f
        super.onSizeChanged(w, h, oldw, oldh); measureCells()
        if (wasAtBottom || isAtBottom()) scrollToBottom()
    }

    /**
     * measureCells may shrink the new size again to fit cols unless holdFont is set; scrollY is
     * not adjusted.
     */
    fun setFontSp(sp: Float) { textPaint.textSize = sp * resources.displayMetrics.scaledDensity; measureCells(); invalidate() }

    /** Vẽ các hàng lịch sử rồi tới các hàng snapshot, bắt đầu từ hàng ở vị trí cuộn hiện tại. */
    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(themeBg)
        val usable = usableHeight()
        // Restored in finally, so the early return when there is no snapshot still leaves the
        // canvas balanced.
        val saveCount = canvas.save()
        canvas.clipRect(0, 0, width, usable.toInt().coerceAtLeast(1))
        try {
        val s = snap ?: return
        val ch = cellHeightPx.coerceAtLeast(1f)
        val cw = cellWidthPx.coerceAtLeast(1f)
        // The first row may be partly above the top. For example, scrollY 100 with ch 40 starts at
        // row 2 with y = -100 + 80 = -20.
        var row = floor(scrollY / ch).toInt()
        var y = -scrollY + row * ch
        // Baseline offset from the top of a cell: the positive distance from the ascent line to
        // the baseline.
        val textBase = -textPaint.fontMetrics.ascent
        val cursorRow = s.cy
        val totalRows = histLines.size + s.rows
        // Only rows that end within the visible height (with 0.5px tolerance) are drawn, so a
        // partially visible bottom row stays blank.
        while (y + ch <= usable + 0.5f) {
            // Row indices past both history and snapshot give null and draw nothing.
            val line = if (row < histLines.size) histLines[row] else {
                val vr = row - histLines.size
                if (vr in s.cells.indices) s.cells[vr] else null
            }
            if (line != null) {
                val rowLinks = if (row < histLines.size) histLinks.getOrNull(row) else snapLinks.getOrNull(row - histLines.size)
                // The cursor row index is relative to the snapshot, and no cursor is drawn while
                // the snapshot marks it hidden.
                drawRow(canvas, line, y, textBase, cw, ch, row - histLines.size == cursorRow && !s.hidden, rowLinks)
            }
            // Đường ngăn dưới hàng lịch sử cuối.
            if (showSeparator && row == histLines.size - 1 && histLines.isNotEmpty()) {
                canvas.drawLine(0f, y + ch, width.toFloat(), y + ch, sepPaint)
            }
            y += ch; row++
            if (row > totalRows + 2) break
        }
        } finally {
            canvas.restoreToCount(saveCount)
        }
    }

    /**
     * Walks the cells from the left pad, advancing span × cw each time. li counts cells, not
     * columns, and is the index used for link lookup. Drawing stops once x reaches the right pad.
     */
    private fun drawRow(canvas: Canvas, cells: List<GotmuxLogic.Cell>, y: Float,
                        textY: Float, cw: Float, ch: Float, isCursorRow: Boolean,
                        rowLinks: List<String?>?) {
        val contentStart = hPadPx()
        var x = contentStart
        val right = width - hPadPx()
        val s = snap
        var li = 0
        for (c in cells) {
            val cellText = c.t
            val span = GotmuxLogic.cellSpan(c)
            val isSel = false
            var fg = GotmuxLogic.colorArgb(c.fg, themeFg, true)
            var bg = GotmuxLogic.colorArgb(c.bg, themeBg, isSel)
            // Reverse video swaps colours after both have been resolved against the theme.
            if (c.reverse) { val t = fg; fg = bg; bg = t }
            if (x >= right) break
            // Ô rộng (span > 1) chiếm nhiều cột, cắt ở lề phải.
            val cellRight = (x + span * cw).coerceAtMost(right)
            bgPaint.color = bg
            canvas.drawRect(x, y, cellRight, y + ch, bgPaint)
            // Blank or concealed cells get only their background, plus an underline when linked or
            // underlined.
            val isBlank = GotmuxLogic.isBlankCell(c) || c.conceal
            val href = GotmuxLinkResolve.hrefForCell(li, c.l, rowLinks)

            if (!isBlank) {
                textPaint.color = fg; textPaint.isFakeBoldText = c.bold
                textPaint.textSkewX = if (c.italic) -0.25f else 0f
                textPaint.isUnderlineText = c.underline || href.isNotEmpty()
                // The per-cell clip keeps wide, bold or italic glyphs from bleeding into
                // neighbouring cells.
                val sc = canvas.save()
                canvas.clipRect(x, y, cellRight, y + ch)
                canvas.drawText(cellText, x, y + textY, textPaint)
                canvas.restoreToCount(sc)
            } else if (href.isNotEmpty() || c.underline) {
                // Ô trống thuộc link hoặc gạch chân: vẫn vẽ gạch chân.
                textPaint.color = fg; textPaint.isUnderlineText = true
                textPaint.isFakeBoldText = false; textPaint.textSkewX = 0f
                val sc = canvas.save()
                canvas.clipRect(x, y, cellRight, y + ch)
                // A single space drawn with underline on produces just the underline stroke across
                // the cell.
                canvas.drawText(" ", x, y + textY, textPaint)
                canvas.restoreToCount(sc)
            }
            x += span * cw
            li++
        }
        // The column is clamped to 0..cols-1 and placed at column × cw, so it does not take
        // earlier cell spans into account.
        if (isCursorRow && s != null) {
            val ctx = s.cx.coerceIn(0, max(0, s.cols - 1))
            cursorPaint.color = themeFg
            val cx = contentStart + ctx * cw
            canvas.drawRect(cx, y, cx + cw, y + ch, cursorPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // touchStart* keep the press point for slop, tap distance and the long-press
                // location.
                downX = event.x; downY = event.y
                touchStartX = event.x; touchStartY = event.y; touchStartMs = Clock.nowMs()
                // If scroll flags were still set from an earlier gesture, this press counts as
                // scrolling for the link-tap gate.
                touchWasScrolling = trackingScroll || draggingScroll
                longPressFired = false
                // The link is captured at press time, and a later release opens this link rather
                // than one under the release point.
                trackingScroll = false; lastLink = tapAt(event.x, event.y)
                removeCallbacks(longPressRunnable)
                postDelayed(longPressRunnable, longPressTimeout)
                // The parent may intercept until a vertical scroll is claimed below.
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX; val dy = event.y - downY
                // Slop is measured from the press point, not from the last move, so slow drift
                // also cancels the long press.
                val movedFromStart = hypot((event.x - touchStartX).toDouble(), (event.y - touchStartY).toDouble())
                if (movedFromStart > touchSlop) removeCallbacks(longPressRunnable)
                if (!trackingScroll) {
                    // Kéo chủ yếu theo chiều ngang: nhường cử chỉ cho view cha.
                    if (abs(dx) > abs(dy) * 1.3f && abs(dx) > 12f) {
                        // Returns false without setting trackingScroll, so every later move
                        // repeats this check. For example, dx 30 and dy 20 give 30 > 26 and 30 >
                        // 12, so the gesture is handed off.
                        removeCallbacks(longPressRunnable)
                        parent?.requestDisallowInterceptTouchEvent(false)
                        return false
                    }
                    // The threshold is a raw 12px, not scaled to density.
                    if (abs(dy) > 12f) {
                        trackingScroll = true
                        removeCallbacks(longPressRunnable)
                        parent?.requestDisallowInterceptTouchEvent(true)
                    }
                }
                if (trackingScroll) {
                    // downY is not advanced during the ignore window, so movement made in it is
                    // applied in one step on the first move afterwards.
                    if (Clock.nowMs() < ignoreUntilMs) return true
                    draggingScroll = true
                    val maxS = maxScroll()
                    // Moving the finger down (dy > 0) lowers the offset and reveals rows above.
                    val drift = (scrollY - dy)
                    val blankMin = if (histLines.isEmpty()) leadingBlankLiveHeight() else 0f
                    // The offset is held at 0 or above first, then limited by the blank floor and
                    // maxS through blankFloorTop.
                    val clamped = GotmuxScroll.blankFloorTop(drift.coerceAtLeast(0f), blankMin, maxS)
                    if (GotmuxScroll.shouldSetOffset(scrollY, clamped)) scrollY = clamped
                    downY = event.y
                    // Gần đỉnh: xin thêm lịch sử.
                    if (scrollY < GotmuxScroll.earlyHistThreshold(histLines.isEmpty(), blankMin)) { onHistoryNearTop?.invoke() }
                    // Wipe and separator checks run on every applied move, not only at release.
                    wipeHistIfBottomFollow(true); syncSeparator(true)
                    invalidate(); onAtBottomChanged?.invoke(isAtBottom())
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPressRunnable)
                parent?.requestDisallowInterceptTouchEvent(false)
                val href = lastLink
                val tap = !longPressFired && !touchWasScrolling && !trackingScroll && !draggingScroll
                if (href == null && tap) onRequestFocus?.invoke()
                // A link opens only if no long press fired and LinkTapGate accepts the duration,
                // the distance in dp, and whether scrolling took part.
                if (href != null && !longPressFired) {
                    val density = resources.displayMetrics.density.coerceAtLeast(0.01f)
                    // For example, 33px at density 2.75 is 12dp.
                    val movedDp = hypot((event.x - touchStartX).toDouble(), (event.y - touchStartY).toDouble()) / density
                    val durationSec = (Clock.nowMs() - touchStartMs) / 1000.0
                    val scrolling = touchWasScrolling || trackingScroll || draggingScroll
                    val allowed = LinkTapGate.allows(
                        durationSec,
                        movedDp,
                        scrolling,
                        longPressFired,
                    )
                    if (allowed && href is GotmuxLinkTap.Dich.Path) onOpenPath?.invoke(href.path, href.goto)
                    if (allowed && href is GotmuxLinkTap.Dich.Url) {
                        // When GotmuxLogic.safeHref returns an empty string, nothing is opened.
                        val safe = GotmuxLogic.safeHref(href.url)
                        val open = onOpenUrl
                        if (safe.isNotEmpty() && open != null) open(safe)
                        else if (safe.isNotEmpty()) {
                            // NEW_TASK is needed because the view's context is not guaranteed to
                            // be an Activity.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(safe)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }
                }
                lastLink = null; trackingScroll = false; draggingScroll = false
                wipeHistIfBottomFollow(true); syncSeparator(true)
                // Release lets a blocked silent load drain at once; if a touch still blocks it,
                // the 300ms retry takes over.
                if (hist.silentActive) {
                    removeCallbacks(silentRetry)
                    if (hist.silentDrain(false) is GotmuxHistController.SilentDrain.RetryTouch) postDelayed(silentRetry, 300)
                }
                return true
            }
            // Cancel clears the gesture state but, unlike up, runs no wipe or drain and falls
            // through to super.
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(longPressRunnable)
                parent?.requestDisallowInterceptTouchEvent(false)
                lastLink = null; trackingScroll = false; draggingScroll = false
            }
        }
        // Small moves that neither scroll nor hand off also reach here, and the default handling
        // applies to them.
        return super.onTouchEvent(event)
    }

    /** Ô chạm mở gì: link của ô / dò trong hàng, hoặc đường dẫn tuyệt đối dưới ngón tay. */
    private fun tapAt(x: Float, y: Float): GotmuxLinkTap.Dich? {
        if (snap == null) return null
        val (line, ci) = cellAt(x, y) ?: return null
        val cells = rowCells(line)
        val col = cells.take(ci).sumOf { GotmuxLogic.cellSpan(it) }
        return GotmuxLinkTap.dich(cells.getOrNull(ci)?.l, hrefAt(x, y), GotmuxPathFind.cot(cells.map { it.t to GotmuxLogic.cellSpan(it) }), col)
    }

    /** Dòng tuyệt đối đang ở đỉnh khung nhìn (mốc nhảy prompt). */
    fun dinhAbs(): Int = GotmuxNhay.dinhAbs(scrollY.toDouble(), cellHeightPx.toDouble(), hist.histFromAbs, hist.count, hist.absLive)

    /** Trang xuống; tới gần đáy thì về hẳn đáy. */
    fun pageDown() {
        assertMain()
        val t = GotmuxNhay.trangXuong(scrollY.toDouble(), GotmuxPager.pagePts(height.toDouble(), 0.0), maxScroll().toDouble())
        if (t.day) scrollToBottom() else { scrollY = t.top.toFloat(); invalidate() }
        onAtBottomChanged?.invoke(isAtBottom())
    }

    /** Vuốt ngang mở bảng bên chỉ khi lưới không đang cuộn dọc. */
    fun swipeAllowed(fromRight: Boolean): Boolean = !trackingScroll && !draggingScroll

    /** Mở bàn phím gõ thẳng vào terminal. */
    fun requestTerminalFocus() = openTerminalKeyboard()

    override fun onCheckIsTextEditor(): Boolean = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.terminalInput()
        return GotmuxInputConnection(this, true)
    }

    /** Bytes từ IME đi ra [onTypedBytes]. */
    internal fun emitTyped(bytes: ByteArray) { if (bytes.isNotEmpty()) onTypedBytes?.invoke(bytes) }

    /** Dòng `line`: lịch sử nếu `< histLines.size`, còn lại là snapshot. */
    private fun totalLines(): Int = histLines.size + (snap?.rows ?: 0)
    /**
     * An out-of-range index yields an empty list, not null.
     */
    private fun rowCells(line: Int): List<GotmuxLogic.Cell> {
        val hc = histLines.size
        return (if (line < hc) histLines.getOrNull(line) else snap?.cells?.getOrNull(line - hc)) ?: emptyList()
    }
    /**
     * History rows never count as soft-wrapped; snapshot rows use their wrap flags.
     */
    private fun lineSoftWrap(line: Int): Boolean {
        val hc = histLines.size
        if (line < hc) return false
        return snap?.wrap?.getOrNull(line - hc) == true
    }
    /** Vị trí (dòng, chỉ số ô) dưới điểm chạm, hoặc null khi không có dòng nào. */
    private fun cellAt(x: Float, y: Float): Pair<Int, Int>? {
        // Returns null only when there are no lines at all.
        val n = totalLines(); if (n <= 0) return null
        val ch = cellHeightPx.coerceAtLeast(1f); val cw = cellWidthPx.coerceAtLeast(1f)
        // Touches below the last row clamp to the last line, unlike hrefAt, which returns null
        // there.
        val line = floor((y + scrollY) / ch).toInt().coerceIn(0, n - 1)
        val cells = rowCells(line)
        if (cells.isEmpty()) return line to 0
        val want = max(0, floor((x - hPadPx()) / cw).toInt())
        var used = 0
        // Accumulates spans until the wanted column falls inside a cell. For example, spans
        // [1,2,1] with want=2 give used 1, then 3, so the result is cell 1.
        for ((ci, c) in cells.withIndex()) {
            used += GotmuxLogic.cellSpan(c)
            if (want < used) return line to ci
        }
        // Columns past the last cell map to the last cell.
        return line to (cells.size - 1).coerceAtLeast(0)
    }
    /**
     * Covers every history row followed by every snapshot row, in the same combined indexing as
     * onDraw.
     */
    private fun buildSnapshotDoc(): GotmuxSnapshotDoc {
        val n = totalLines()
        return GotmuxSnapshotDoc.build((0 until n).map(::rowCells), (0 until n).map(::lineSoftWrap), themeFg, themeBg)
    }
    /** Mở bản snapshot, chọn sẵn ô dưới ngón tay và cuộn tới dòng đầu đang hiển thị. */
    private fun presentSnapshot(x: Float, y: Float) {
        // Nothing is shown when the document has no plain text.
        val doc = buildSnapshotDoc()
        if (doc.plain.isEmpty()) return
        val hit = cellAt(x, y)
        val sel = if (hit != null) doc.offset(hit.first, hit.second) else null
        val ch = cellHeightPx.coerceAtLeast(1f)
        val topLine = floor(scrollY / ch).toInt().coerceIn(0, (totalLines() - 1).coerceAtLeast(0))
        val viewAt = doc.offset(topLine, 0)
        GotmuxSnapshotSheet.show(context, doc, textPaint.textSize, themeFg, themeBg, sel, viewAt)
    }

    /**
     * Unlike cellAt, rows beyond the strip and x positions past the last cell yield null, and no
     * clamping is done.
     */
    private fun hrefAt(x: Float, y: Float): String? {
        val s = snap ?: return null
        val ch = cellHeightPx.coerceAtLeast(1f); val cw = cellWidthPx.coerceAtLeast(1f)
        val y0 = hPadPx()
        val row = floor((y + scrollY) / ch).toInt(); if (row < 0) return null
        val blob: List<GotmuxLogic.Cell>
        val links: List<String?>?
        val hc = histLines.size
        if (row < hc) { blob = histLines.getOrNull(row) ?: return null; links = histLinks.getOrNull(row) }
        else { blob = s.cells.getOrNull(row - hc) ?: return null; links = snapLinks.getOrNull(row - hc) }
        var cellX = y0
        var i = 0
        for (c in blob) {
            val w = GotmuxLogic.cellSpan(c) * cw
            // Hit ranges are half-open, so a tap exactly on a boundary belongs to the right-hand
            // cell.
            if (x >= cellX && x < cellX + w) {
                val href = GotmuxLinkResolve.hrefForCell(i, c.l, links)
                return href.ifEmpty { null }
            }
            cellX += w; i++
        }
        return null
    }
}

/** Mở bàn phím gõ thẳng vào view terminal này. */
internal fun View.openTerminalKeyboard() {
    isFocusable = true; isFocusableInTouchMode = true
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, 0)
}

/** Kiểu nhập của terminal: chữ, không gợi ý, không trình soạn toàn màn hình. */
internal fun EditorInfo.terminalInput() {
    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
}
