package com.selvalio.ags.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView

/**
 * Haptic feedback helper. Five semantic intents:
 *   tap()      → light tick (button press)
 *   select()   → soft tick (selection changes, list row tap)
 *   success()  → success buzz (task complete)
 *   warning()  → warning buzz (destructive action confirmed)
 *   error()    → error buzz (failure)
 *
 * The View overloads use CONFIRM/REJECT on Android 11+ and fall back to
 * other HapticFeedbackConstants on older API levels.
 *
 * Usage in Compose:
 *   val (view, haptic) = rememberHaptics()
 *   Button(onClick = { Haptics.tap(view); ... })
 */
object Haptics {
    /** View-based API. */
    fun tap(view: View) {
        // The return value is ignored. Nothing happens if the view has haptic feedback disabled.
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    fun select(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    fun success(view: View) {
        // CONFIRM and REJECT exist only from API 30. Older devices get the closest older constant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        } else {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        }
    }

    fun warning(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    fun error(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.performHapticFeedback(HapticFeedbackConstants.REJECT)
        } else {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    }

    /** Composable-context API — uses a HapticFeedback such as LocalHapticFeedback.current. */
    fun tap(h: HapticFeedback) = h.performHapticFeedback(HapticFeedbackType.TextHandleMove)

    /**
     * Compose exposes only a few types here, so tap and select feel identical. Success, warning
     * and error all use LongPress.
     */
    fun select(h: HapticFeedback) = h.performHapticFeedback(HapticFeedbackType.TextHandleMove)

    fun success(h: HapticFeedback) = h.performHapticFeedback(HapticFeedbackType.LongPress)

    fun warning(h: HapticFeedback) = h.performHapticFeedback(HapticFeedbackType.LongPress)

    fun error(h: HapticFeedback) = h.performHapticFeedback(HapticFeedbackType.LongPress)
}

/** Convenience composable that returns (view, hapticFeedback) for use inside @Composable lambdas. */
@Composable
fun rememberHaptics(): Pair<View, HapticFeedback> {
    // These are plain CompositionLocal reads with no remember. This must be called during
    // composition, not from a click lambda.
    val view = LocalView.current
    val haptic = LocalHapticFeedback.current
    return view to haptic
}
