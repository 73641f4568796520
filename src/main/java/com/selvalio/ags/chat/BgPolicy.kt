package com.selvalio.ags.chat

/**
 * Chính sách khi mọi màn hình ở nền: giữ hay treo kết nối.
 * Thuần logic, không phụ thuộc Android → JVM-test được.
 */
object BgPolicy {
    /** ngưỡng nền trước khi treo */
    val THRESHOLD_MS: Long get() = 7000L
    const val FLUSH_DELAY_MS = 4000L
    const val DEBOUNCE_MS = 3000L
    /** thứ tự hồi sinh */
    val resumeOrder = listOf(Resume.ConvStream, Resume.PtyEvents, Resume.CatchUpOnce)

    enum class Phase { Active, Inactive, Background }
    enum class Resume { ConvStream, PtyEvents, CatchUpOnce }

    /**
     * An empty scene list does not count as all background, so having no screens never triggers
     * suspension.
     */
    fun allBackground(scenes: List<Phase>) = scenes.isNotEmpty() && scenes.all { it == Phase.Background }

    sealed class Action { data object Keep: Action(); data class Suspend(val keepAudio: Boolean): Action() }

    fun decide(scenes: List<Phase>, backgroundForMs: Long?, recording: Boolean): Action {
        if (!allBackground(scenes)) return Action.Keep
        // A missing or negative background time gives no valid start mark, so the connection is
        // kept instead of suspended.
        if (backgroundForMs == null || backgroundForMs < 0) return Action.Keep
        return if (backgroundForMs >= THRESHOLD_MS) Action.Suspend(keepAudio = recording) else Action.Keep
    }

    fun nextCheckMs(scenes: List<Phase>, backgroundForMs: Long?): Long? {
        if (!allBackground(scenes)) return null
        if (backgroundForMs == null || backgroundForMs < 0) return null
        // Example: 2000 ms in background gives a next check in 5000 ms; at or past the threshold
        // it returns null because decide already suspends.
        val r = THRESHOLD_MS - backgroundForMs
        return if (r > 0) r else null
    }

    fun needsResume(scenes: List<Phase>, suspended: Boolean) = suspended && scenes.any { it == Phase.Active }

    fun mustStopAudioNow(scenes: List<Phase>, recording: Boolean, suspended: Boolean) = suspended && !recording
}
