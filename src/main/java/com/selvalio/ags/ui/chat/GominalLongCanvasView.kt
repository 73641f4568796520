/*
 * Draws the text grid held by a GominalKhungController on a plain Android View, one monospace cell
 * per column, and handles scrolling, taps and keyboard input. Incoming packets go through nhan to
 * the controller, which may return a new pixel offset. The view then applies follow-bottom,
 * publishes the chip and host-state text to listeners, and redraws. A drag either moves the local
 * offset, which is reported back to the controller, or becomes wheel steps sent to the host when
 * cung is set or controller.k.cuonGoc is false. Listener callbacks stay null until their setters
 * run, and init wires the controller's own onXin, onBanhXe and onPhim to forward to them.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import com.selvalio.ags.chat.gominal.GominalKhungController
import com.selvalio.ags.chat.gominal.GominalKhungDai
import com.selvalio.ags.chat.gominal.GominalVuot
import com.selvalio.ags.chat.gotmux.GotmuxLinkTap
import com.selvalio.ags.chat.gotmux.GotmuxLogic
import com.selvalio.ags.chat.gotmux.GotmuxPathFind
import kotlin.math.abs
import kotlin.math.max

/**
 * Khung dài Gominal: vẽ mọi dòng của khung host mà [controller] ghép từ các gói gominal, cuộn dọc
 * tại chỗ (cuộn mềm) hoặc gửi bánh xe lên host (cuộn cứng), bám đáy, chạm mở link / đường dẫn,
 * chạm trơn xin bàn phím gõ thẳng.
 */
class GominalLongCanvasView(context: Context) : View(context) {
    /**
     * Holds the line buffer (k), the follow-bottom flag and the chip and host state. The view
     * itself keeps only the pixel scroll offset and cell metrics.
     */
    val controller = GominalKhungController()
    /**
     * When true, every drag becomes host wheel steps instead of local scrolling (see
     * onTouchEvent).
     */
    private var cung = false
    /**
     * Pixel distance from the top of the content to the top of the view. The drag path and
     * scrollToRow clamp it to 0..max(0, contentH - viewH).
     */
    private var scroll = 0.0
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE; color = FG }
    private val bgPaint = Paint()
    /**
     * setFontSp keeps both cell sizes at 1 pixel or more, so the divisions by them in tap never
     * divide by zero.
     */
    private var cellW = 1f
    private var cellH = 1f
    private var onXinKhung: ((String, Int) -> Unit)? = null
    private var onBanhXe: ((String, Int) -> Unit)? = null
    private var onPhim: ((String) -> Unit)? = null
    private var onTypedBytes: ((ByteArray) -> Unit)? = null
    private var onRequestFocus: (() -> Unit)? = null
    private var onOpenUrl: ((String) -> Unit)? = null
    private var onOpenPath: ((String, String) -> Unit)? = null
    private var onChipChanged: ((String) -> Unit)? = null
    private var onHostCuChanged: ((String?) -> Unit)? = null
    /**
     * State passed to GominalVuot.gomDong on every hard-scroll move. When gomDong returns a
     * result, its direction and count go to onBanhXe.
     */
    private val gom = GominalVuot.Gom()
    /**
     * A vertical move beyond this many pixels from the down point turns the touch into a drag.
     * Anything shorter ends as a tap.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f
    private var lastY = 0f
    private var dragging = false

    init {
        setFontSp(13f)
        // The controller may pass nulls here. They are forwarded as an empty string and -1, so the
        // listener always receives non-null values.
        controller.onXin = { the, truoc -> onXinKhung?.invoke(the.orEmpty(), truoc ?: -1) }
        controller.onBanhXe = { h, n -> onBanhXe?.invoke(h, n) }
        controller.onPhim = { onPhim?.invoke(it) }
    }

    fun setCungMode(on: Boolean) { cung = on }
    /**
     * Switching follow on while it is off goes through veDay, which also moves to the bottom.
     * Every other call only stores the flag.
     */
    fun setFollowBottom(on: Boolean) { if (on && !controller.followBottom) veDay() else controller.followBottom = on }
    fun setOnXinKhung(f: (String, Int) -> Unit) { onXinKhung = f }
    fun setOnBanhXe(f: (String, Int) -> Unit) { onBanhXe = f }
    fun setOnPhim(f: ((String) -> Unit)?) { onPhim = f }
    fun setOnUserScrolledUp(f: (() -> Unit)?) { controller.onUserScrolledUp = f }
    fun setOnReachedBottom(f: (() -> Unit)?) { controller.onReachedBottom = f }
    fun setOnTypedBytes(f: (ByteArray) -> Unit) { onTypedBytes = f }
    fun setOnRequestFocus(f: () -> Unit) { onRequestFocus = f }
    fun setOnOpenUrl(f: (String) -> Unit) { onOpenUrl = f }
    fun setOnOpenPath(f: (String, String) -> Unit) { onOpenPath = f }
    /**
     * Both this setter and the next call the new listener once with the current value, so it
     * starts in sync before the next publish.
     */
    fun setOnChipChanged(f: (String) -> Unit) { onChipChanged = f; f(controller.chipText) }
    fun setOnHostCuChanged(f: (String?) -> Unit) { onHostCuChanged = f; f(controller.hostCuLoi) }

    /**
     * viewH is at least 1, so a view not yet laid out still has a positive height.
     */
    private val viewH get() = max(1, height).toDouble()
    /**
     * Line count times cell height plus 4 pixels, for example 100 lines at 20 px give 2004.
     */
    private val contentH get() = controller.k.lines.size * cellH + 4.0

    /**
     * Clears the controller and returns to the top, then publishes so listeners see the emptied
     * state.
     */
    fun reset() { controller.reset(); scroll = 0.0; publish() }

    /** Một gói từ host; bám đáy / giữ neo theo controller. */
    fun nhan(g: GominalKhungDai.Goi<List<GotmuxLogic.Cell>>) {
        // The controller gets the current geometry and may return a new offset. A null result
        // keeps the current offset.
        controller.nhan(g, scroll, viewH, contentH, cellH.toDouble())?.let { scroll = it }
        // Following the bottom overrides that offset unless the frame's cu flag is set. For
        // example, 120 lines at 20 px give content 2404, so in an 800 px view scroll becomes 1604.
        if (controller.followBottom && !controller.k.cu) scroll = max(0.0, contentH - viewH)
        publish()
    }

    /** Về đáy; [chuDong] = người dùng bấm (pane không ở màn gốc thì gửi phím/bánh xe). */
    fun veDay(chuDong: Boolean = false) {
        // Only a non-null offset from the controller moves scroll. cung is passed along with the
        // user-initiated flag.
        controller.veDay(viewH, cellH.toDouble(), chuDong, cung)?.let { scroll = it }
        publish()
    }

    /**
     * Converts the current pixel offset through the controller, using the current cell height.
     */
    fun dinhAbs(): Int = controller.dinhAbs(scroll, cellH.toDouble())

    fun cuonTrang(len: Boolean) {
        // The controller computes the paged offset, and onScrolled then reports it the same way as
        // any local scroll.
        scroll = controller.cuonTrang(len, scroll, viewH, contentH, cellH.toDouble())
        controller.onScrolled(scroll, viewH, contentH, cellH.toDouble())
        publish()
    }

    fun scrollToRow(row: Int) {
        // Row times cell height, clamped to the content. With 20 px cells, 2004 px of content and
        // an 800 px view, row 50 gives 1000 and row 100 gives 2000, clamped to 1204.
        scroll = (row * cellH.toDouble()).coerceIn(0.0, max(0.0, contentH - viewH))
        controller.onScrolled(scroll, viewH, contentH, cellH.toDouble())
        publish()
    }

    fun setFontSp(sp: Float) {
        // Converts sp to pixels with scaledDensity. The cell width is the advance of "M", and the
        // cell height is descent − ascent + leading, each at least 1. Only a redraw follows, and
        // scroll is not recomputed for the new cell height.
        textPaint.textSize = sp * resources.displayMetrics.scaledDensity
        cellW = max(1f, textPaint.measureText("M"))
        val fm = textPaint.fontMetrics
        cellH = max(1f, fm.descent - fm.ascent + fm.leading)
        invalidate()
    }

    fun requestTerminalFocus() = openTerminalKeyboard()

    /**
     * Reporting itself as a text editor lets the soft keyboard attach to this view.
     */
    override fun onCheckIsTextEditor(): Boolean = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.terminalInput()
        // Typed bytes go to onTypedBytes, which stays null until setOnTypedBytes runs.
        return GominalInputConnection(this) { b -> onTypedBytes?.invoke(b) }
    }

    /**
     * Every state change ends here: listeners get the chip text and host state, then a redraw is
     * scheduled.
     */
    private fun publish() {
        onChipChanged?.invoke(controller.chipText)
        onHostCuChanged?.invoke(controller.hostCuLoi)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // On resize, a view that follows the bottom re-pins to the new bottom. Otherwise the
        // offset is kept as it was.
        if (controller.followBottom) scroll = max(0.0, contentH - viewH)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // Parents are asked not to intercept from the first touch, so an enclosing scroller
            // cannot take the gesture. The request is released on up or cancel.
            MotionEvent.ACTION_DOWN -> { downY = e.y; lastY = e.y; dragging = false; parent?.requestDisallowInterceptTouchEvent(true) }
            MotionEvent.ACTION_MOVE -> {
                // Once the slop is passed, dragging stays true for the rest of the gesture.
                if (!dragging && abs(e.y - downY) > slop) dragging = true
                if (dragging) {
                    // dy is the change since the previous move, not since down, so each move
                    // applies only its own delta.
                    val dy = (e.y - lastY).toDouble(); lastY = e.y
                    // Cuộn cứng khi pane không ở màn gốc: gom thành nấc bánh xe gửi host.
                    if (cung || !controller.k.cuonGoc) {
                        GominalVuot.gomDong(gom, dy, cellH.toDouble(), System.nanoTime() / 1e9)?.let { onBanhXe?.invoke(it.huong, it.n) }
                    } else {
                        // Moving the finger down (dy > 0) lowers scroll and shows earlier lines.
                        // userDragging tells the controller that the user caused this change.
                        scroll = (scroll - dy).coerceIn(0.0, max(0.0, contentH - viewH))
                        controller.onScrolled(scroll, viewH, contentH, cellH.toDouble(), userDragging = true)
                        publish()
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                // Only a touch that never passed the slop counts as a tap.
                if (!dragging) tap(e.x, e.y)
            }
            MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        // Every event is consumed, so this view receives the whole gesture.
        return true
    }

    /** Chạm: link an toàn → [onOpenUrl]; đường dẫn tuyệt đối → [onOpenPath]; còn lại xin bàn phím. */
    private fun tap(x: Float, y: Float) {
        val line = ((y + scroll) / cellH).toInt()
        // The line under the finger is expanded to max(frame columns, summed cell spans) before
        // the column lookup. cells is null past the last line.
        val cells = controller.k.lines.getOrNull(line)?.let { GotmuxLogic.expandRow(it, max(controller.k.cols, it.sumOf(GotmuxLogic::cellSpan))) }
        // PAD is the same left inset onDraw uses. For example, x 43 with cellW 10 gives (43 - 8) /
        // 10 = 3.5, which is column 3.
        val col = ((x - PAD) / cellW).toInt()
        // dich receives the tapped cell's l (null past the row end), the column, and
        // GotmuxPathFind.cot of every cell's text, each counted with width 1.
        val d = cells?.let { GotmuxLinkTap.dich(it.getOrNull(col)?.l, null, GotmuxPathFind.cot(it.map { c -> c.t to 1 }), col) }
        when (d) {
            is GotmuxLinkTap.Dich.Url -> onOpenUrl?.invoke(d.url)
            is GotmuxLinkTap.Dich.Path -> onOpenPath?.invoke(d.path, d.goto)
            // When no URL or path is found, or there is no line under the finger, the tap asks for
            // focus instead.
            null -> onRequestFocus?.invoke()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Fills the view with the base colour, so cells whose background equals it need no
        // rectangle.
        canvas.drawColor(BG)
        val lines = controller.k.lines
        val baseline = -textPaint.fontMetrics.ascent
        // Only the line indices that GominalKhungDai.lat returns for the current scroll and height
        // are drawn.
        for (i in GominalKhungDai.lat(scroll, viewH, cellH.toDouble(), lines.size)) {
            // Screen top of line i. A line partly above the view gets a negative top and is
            // clipped by the canvas.
            val top = (i * cellH - scroll).toFloat()
            var x = PAD
            for (c in lines[i]) {
                val span = GotmuxLogic.cellSpan(c)
                var fg = GotmuxLogic.colorArgb(c.fg, FG, true)
                var bg = GotmuxLogic.colorArgb(c.bg, BG, false)
                // Reverse video swaps the colours after both are resolved to ARGB, so a default
                // foreground becomes the background.
                if (c.reverse) { val t = fg; fg = bg; bg = t }
                if (bg != BG) { bgPaint.color = bg; canvas.drawRect(x, top, x + span * cellW, top + cellH, bgPaint) }
                if (!GotmuxLogic.isBlankCell(c) && !c.conceal) {
                    textPaint.color = fg; textPaint.isFakeBoldText = c.bold
                    // Cells that carry a link (non-empty l) are underlined even without the
                    // underline attribute.
                    textPaint.isUnderlineText = c.underline || c.l.isNotEmpty()
                    canvas.drawText(c.t, x, top + baseline, textPaint)
                }
                // x advances by the cell's span, so wide cells cover several columns. Drawing of
                // the line stops once x reaches the view width.
                x += span * cellW
                if (x >= width) break
            }
        }
    }

    private companion object {
        val FG = Color.parseColor("#D0D4DE")
        val BG = Color.parseColor("#0B1020")
        /**
         * Left inset in pixels, shared by drawing and tap hit-testing.
         */
        const val PAD = 8f
    }
}
