/*
 * Measures how far the on-screen keyboard covers the window, for cases where the IME window inset
 * reads zero. Both composables register a global-layout listener that reads the visible display
 * frame. The listener turns the hidden height into a keyboard size through ImeFallbackMath and
 * stores it in remembered state, so the caller recomposes. The listener is removed when the effect
 * is disposed.
 */
package com.selvalio.ags.ui.theme

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp

/**
 * Yields 0 when no provider above this point supplies a keyboard height.
 */
val LocalKeyboardPx = compositionLocalOf { 0 }

/** Đệm dưới khi IME không bật inset — đo chiều cao bàn phím từ layout màn hình. */
@Composable
fun rememberImeFallbackPadding(force: Boolean = false): Dp {
    val view = LocalView.current
    val density = LocalDensity.current
    var kb by remember { mutableStateOf(0) }
    // With force set, the real IME inset is treated as 0, so only the measured height decides the
    // padding.
    val imeInset = if (force) 0 else WindowInsets.ime.getBottom(density)
    val navPx = WindowInsets.navigationBars.getBottom(density)
    // Keyed on navPx because the listener captures it, so a new value re-registers the listener.
    DisposableEffect(view, navPx) {
        val l =
            ViewTreeObserver.OnGlobalLayoutListener {
                val r = Rect()
                view.getWindowVisibleDisplayFrame(r)
                kb = ImeFallbackMath.keyboardPx(view.rootView.height, r.bottom, navPx)
            }
        view.viewTreeObserver.addOnGlobalLayoutListener(l)
        onDispose { view.viewTreeObserver.removeOnGlobalLayoutListener(l) }
    }
    // Example: with no IME inset, kb 900 and navPx 120 give 780px, converted to dp. Any positive
    // IME inset gives 0.
    return with(density) { ImeFallbackMath.extraPx(imeInset, kb, navPx).toDp() }
}

/** Chiều cao bàn phím: lớn hơn giữa inset IME và giá trị đo từ layout màn hình. */
@Composable
fun rememberKeyboardPx(): Int {
    val view = LocalView.current
    val density = LocalDensity.current
    var kb by remember { mutableStateOf(0) }
    val imeInset = WindowInsets.ime.getBottom(density)
    val navPx = WindowInsets.navigationBars.getBottom(density)
    DisposableEffect(view, navPx) {
        val l =
            ViewTreeObserver.OnGlobalLayoutListener {
                val r = Rect()
                view.getWindowVisibleDisplayFrame(r)
                kb = ImeFallbackMath.keyboardPx(view.rootView.height, r.bottom, navPx)
            }
        view.viewTreeObserver.addOnGlobalLayoutListener(l)
        onDispose { view.viewTreeObserver.removeOnGlobalLayoutListener(l) }
    }
    // Example: inset 0 with 850 measured returns 850, and inset 900 with nothing measured returns
    // 900.
    return maxOf(imeInset, kb)
}
