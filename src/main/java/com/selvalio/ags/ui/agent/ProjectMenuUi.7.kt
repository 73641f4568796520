package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalView
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ChatSearchRecent
import kotlinx.coroutines.flow.first

private fun toastGroupName(ctx: Context, sample: String) {
    toast(ctx, AgentLogos.groupName(sample))
}

private fun setSearchQueryFromKeyword(kw: String, query: MutableState<String>) {
    query.value = kw
}

private fun openSearchResult(
    q: String,
    ctx: Context,
    onOpen: (AGSConversation) -> Unit,
    c: AGSConversation,
    query: MutableState<String>
) {
    // A blank search is not saved to recents. The saved text is the live query state, not q.
    if (q.isNotEmpty()) {
        ChatSearchRecent.remember(ctx, query.value)
    }
    onOpen(c)
}

/**
 * Auto-focus an input AND reliably raise the keyboard when it lives in a dialog window
 * (ModalBottomSheet / Dialog). Plain FocusRequester.requestFocus on a freshly-composed field
 * focuses it but a sheet window has just taken focus, so the field can't accept the IME. We
 * wait for the dialog window to gain focus, then focus + show().
 */
@Composable
fun SheetAutoFocus(focus: FocusRequester, enabled: Boolean = true) {
    if (!enabled) return
    val view = LocalView.current
    // Let the sheet window resize for the IME and keep the keyboard visible.
    SideEffect {
        (view.parent as? androidx.compose.ui.window.DialogWindowProvider)?.window
            ?.setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
    }
    val windowInfo = androidx.compose.ui.platform.LocalWindowInfo.current
    val kb = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current
    // Restarts if the window info or requester changes.
    androidx.compose.runtime.LaunchedEffect(windowInfo, focus) {
        // Suspends until the dialog window has focus, returning at once if it already does;
        // leaving composition cancels the wait.
        androidx.compose.runtime.snapshotFlow { windowInfo.isWindowFocused }.first { it }
        // requestFocus throws if the requester isn't attached to a focusable node yet, so that
        // failure is swallowed and the keyboard is still shown.
        runCatching { focus.requestFocus() }
        kb?.show()
    }
}
