package com.selvalio.ags.ui.tools

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Local (on-device) AI model pack — UI state with a simulated download progress.
 */
object AIPack {

    enum class Phase { None, Partial, Progress, Installed }

    // Snapshot state, so whichever screen shows the pack redraws on each tick.
    var phase: Phase by mutableStateOf(Phase.None)
        private set
    var progress: Float? by mutableStateOf(null)      // non-null only while installing
        private set
    var doneFraction: Float by mutableStateOf(0f)     // preserved across resume/partial
        private set
    var error: String? by mutableStateOf(null)
        private set

    /** Whether this device can run the pack at all. */
    var supported: Boolean = true

    val totalGB: Double = 9.2

    val installed: Boolean get() = phase == Phase.Installed
    val partial: Boolean get() = phase == Phase.Partial
    val anyInstalled: Boolean get() = installed || partial || doneFraction > 0f

    private var job: Job? = null
    /**
     * Main.immediate runs the ticks on the main thread, so onTick may update the UI.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate)

    val statusLabel: String
        get() = when (phase) {
            Phase.None -> "Chưa cài"
            Phase.Partial -> "Đã tải ${pct(doneFraction)}%"
            Phase.Progress -> "Đang tải…"
            Phase.Installed -> "Đã cài"
        }

    /** Begin or resume a (simulated) background download. `onTick` is called every step. */
    fun install(onTick: (() -> Unit)? = null) {
        // Ignoring calls while Installed or Progress keeps at most one download job running.
        if (!supported || phase == Phase.Installed || phase == Phase.Progress) return
        error = null
        phase = Phase.Progress
        // Resumes only from Partial; e.g. cancelled at 0.48, the next ticks give 0.60, 0.72 and so
        // on.
        var p = if (partial) doneFraction else 0f
        progress = p
        onTick?.invoke()

        job?.cancel()
        job = scope.launch {
            while (p < 1f) {
                delay(120)
                // Adds 0.12 every 120 ms, so from zero nine steps (about 1.1 s) reach 1, the last
                // clamped down from 1.08.
                p = (p + 0.12f).coerceAtMost(1f)
                progress = p
                doneFraction = p
                onTick?.invoke()
            }
            progress = null
            phase = Phase.Installed
            doneFraction = 1f
            onTick?.invoke()
        }
    }

    /** Stop an in-flight download but KEEP partial progress; do not flip to Installed. */
    fun cancel(onTick: (() -> Unit)? = null) {
        job?.cancel()
        job = null
        // progress is null when no download is running, so the last saved fraction is used
        // instead.
        val p = progress ?: doneFraction
        progress = null
        // A cancel never records more than 95%, and 2% or less counts as nothing downloaded.
        doneFraction = p.coerceIn(0f, 0.95f)
        phase = if (doneFraction > 0.02f) Phase.Partial else Phase.None
        onTick?.invoke()
    }

    /** Stop any download and reset the pack to "not installed". */
    fun remove(onTick: (() -> Unit)? = null) {
        job?.cancel()
        job = null
        progress = null
        doneFraction = 0f
        phase = Phase.None
        error = null
        onTick?.invoke()
    }

    /** Test/dev helper: reset the singleton to a pristine "not installed" state. */
    fun resetForTest() {
        job?.cancel()
        job = null
        phase = Phase.None
        progress = null
        doneFraction = 0f
        error = null
        supported = true
    }

    private fun pct(f: Float): Int = (f * 100).toInt()
}
