package com.selvalio.ags.ui.chat

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * Background suspend task for save+haptic.
 */
suspend fun saveWithHaptic(memory: ConvMemory, feedback: HapticFeedback) {
    // The haptic runs inside the callback handed to saveNow, not after this call returns.
    memory.saveNow {
        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}
