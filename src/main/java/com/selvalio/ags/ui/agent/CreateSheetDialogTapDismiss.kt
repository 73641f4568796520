/*
 * Runs inside a pointer-input block and calls dismissKeyboard with the given manager and
 * controller on each tap; detectTapGestures keeps suspending until that coroutine is cancelled.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

internal suspend fun PointerInputScope.createSheetDialogTapDismiss(
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
) = detectTapGestures(onTap = { dismissKeyboard(manager, controller) })
