/*
 * Runs cancelTourOnPress's endless press-watching loop inside this pointer input scope, cancelling
 * any running tour on a press.
 */
package com.selvalio.ags.ui.main

import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.watchTourCancel() {
    awaitPointerEventScope { cancelTourOnPress() }
}
