package com.selvalio.ags.ui.tour

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import com.selvalio.ags.util.AgsLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Đạo diễn của tour: chạy lần lượt một chuỗi bước ([TourStep]) và phơi trạng thái
 * (tab, nút đang nhấn, đèn, khay mở, cuộn, ngón tay) cho UI vẽ theo. Chỉ một tour
 * chạy tại một lúc.
 */
object TourEngine {
    /** Tab mà tour muốn chuyển tới. */
    var tab: Int? by mutableStateOf(null)

    /** Tab cần đặt lại — chỉ giữ trong quãng chờ sau bước chuyển tab. */
    var resetTab: Int? by mutableStateOf(null)

    /** Nút đang được nhấn. */
    var pressed: String? by mutableStateOf(null)

    /** Nút đang được soi đèn. */
    var highlighted: String? by mutableStateOf(null)

    /** Mục đang được mở. */
    var open: String? by mutableStateOf(null)

    /** Mục cần cuộn màn hình tới. */
    var scroll: String? by mutableStateOf(null)

    /** Khung của ngón tay — khung của nút đang nhấn hoặc đang soi đèn. */
    var fingerRect: Rect? by mutableStateOf(null)

    /** Engine có đang diễn tour không. */
    var running by mutableStateOf(false)
        private set

    /** Được gọi khi ngón tay gõ vào nút. */
    var tap: () -> Unit = {}

    /** Khung của từng nút theo mã. */
    val anchorFrames = HashMap<String, Rect>()

    /** Các nút đang hiển thị. */
    val visibleAnchors = HashSet<String>()

    /** Khung của một nút, null khi nút không hiển thị. */
    fun frame(id: String) = if (id in visibleAnchors) anchorFrames[id] else null

    /**
     * With SupervisorJob, one failed tour does not cancel the scope, so later runs can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null

    /** Chiều cao màn hình — nút lọt giữa hai mép thì mới tính là thấy được. */
    var screenH = 0f
    private const val MARGIN = 60f

    fun showHealthSetting() = run(TourScript.healthSetting)

    /**
     * Huỷ tour đang chạy (nếu có) rồi chạy [steps].
     * @return cái job — để có thể huỷ cả tour.
     */
    fun run(steps: List<TourStep>, sleep: suspend (Long) -> Unit = { delay(it) }): Job {
        job?.cancel()
        return scope.launch {
            play(steps, sleep)
        }.also { job = it }
    }

    /**
     * Clears the state at once instead of waiting for the cancelled coroutine's finally block.
     */
    fun cancel() { job?.cancel(); job = null; clear() }

    private fun clear() {
        running = false
        tab = null
        resetTab = null
        pressed = null
        highlighted = null
        open = null
        scroll = null
        fingerRect = null
    }

    /** Diễn từng bước; [sleep] dùng cho mọi quãng chờ giữa các bước. */
    internal suspend fun play(steps: List<TourStep>, sleep: suspend (Long) -> Unit) {
        running = true
        try {
            for (step in steps) {
                // Cancellation is checked before each step, so a cancelled tour stops at the next
                // step boundary even when the supplied sleep does not itself respond to
                // cancellation.
                if (!currentCoroutineActive()) return
                log("bước $step")
                when (step) {
                    is TourStep.Tab -> {
                        resetTab = step.n
                        tab = step.n
                        sleep(450)
                        // resetTab is non-null only during this 450 ms window.
                        resetTab = null
                    }
                    is TourStep.Wait -> sleep((1000 * step.sec).toLong())
                    is TourStep.PressTab -> {
                        val f = frame(step.id)
                        // A press with no visible frame sets no state and never calls tap.
                        if (f == null) { log("không có khung ${step.id} — bỏ qua bước"); continue }
                        pressed = step.id
                        fingerRect = f
                        sleep(500)
                        tap()
                        sleep(450)
                        pressed = null
                        fingerRect = null
                    }
                    is TourStep.Press -> {
                        val f = frame(step.id)
                        if (f == null) { log("không có khung ${step.id} — bỏ qua bước"); continue }
                        pressed = step.id
                        fingerRect = f
                        sleep(500)
                        tap()
                        sleep(450)
                        pressed = null
                        fingerRect = null
                    }
                    is TourStep.Open -> { open = step.id; sleep(450) }
                    is TourStep.Scroll -> { scroll = step.id; sleep(450) }
                    is TourStep.Highlight -> {
                        highlighted = step.id
                        // Chờ tối đa 20 lần cho nút nằm trọn giữa hai mép màn hình.
                        val f = kotlin.run {
                            var tries = 0
                            var found: Rect? = null
                            // The loop runs at most 20 times and sleeps 200 ms after each failed
                            // check, so a step waits up to about 4000 ms before it gives up.
                            while (tries++ < 20) {
                                val v = frame(step.id)
                                // Both bounds are strict and depend on screenH. While screenH is
                                // 0, the lower limit is -60, so no frame can pass and the step is
                                // always skipped after the full wait.
                                if (v != null && v.top > MARGIN && v.bottom < screenH - MARGIN) {
                                    found = v; break
                                }
                                sleep(200)
                            }
                            found
                        }
                        // The highlight is cleared here because the step is abandoned without the
                        // usual teardown.
                        if (f == null) { log("không thấy ${step.id} — bỏ qua"); highlighted = null; continue }
                        sleep(450)
                        // The frame is read again rather than reusing f, so the finger follows the
                        // anchor's position after the 450 ms pause. It is null if the anchor has
                        // since been hidden.
                        fingerRect = frame(step.id)
                        sleep(2400)
                        highlighted = null
                        fingerRect = null
                    }
                }
            }
        } finally {
            // Runs on normal end, early return or cancellation, so every piece of tour state is
            // reset.
            clear()
        }
    }

    private suspend fun currentCoroutineActive(): Boolean = currentCoroutineContext().isActive

    /** Ghi log; lỗi của logger bị bỏ qua. */
    private fun log(m: String) {
        // A failing logger never aborts a step.
        runCatching { AgsLog.d("tour: $m") }
    }
}

/** Đăng ký vị trí 1 chỗ (absolute trong window) và đánh dấu nó đang hiển thị. */
@Composable
fun Modifier.tourAnchor(id: String): Modifier {
    // Keyed on id: a new id removes the old one first.
    DisposableEffect(id) {
        TourEngine.visibleAnchors.add(id)
        onDispose { TourEngine.visibleAnchors.remove(id) }
    }
    return this.onGloballyPositioned {
        // Refreshed on every layout pass; frames stay after dispose.
        TourEngine.anchorFrames[id] = Rect(it.positionInWindow(), Size(it.size.width.toFloat(), it.size.height.toFloat()))
    }
}
