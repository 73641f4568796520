package com.selvalio.ags.ui.speak

/** Nói thử một câu qua host, dùng khi thử trường hợp Edge fail. */
internal suspend fun laiXeThuEdgeFail(speaker: ReplySpeaker) {
    // Passes null as the first argument with a fixed test sentence.
    speaker.speakViaHost(null, "Thử Edge fail")
}
