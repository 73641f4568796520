/*
 * Rechecks permissions off the main thread once a request returns, then records the outcome in
 * Compose state.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleHealthPermissionResult(
    context: Context,
    needPerm: MutableState<Boolean>,
    permTick: MutableState<Int>,
) {
    val granted = withContext(Dispatchers.IO) { hasHealthPermissionsAfterRequest(context) }
    needPerm.value = !granted
    // Incrementing permTick signals a new check even when needPerm keeps its value.
    permTick.value = permTick.value + 1
    Log.d(
        "ags.health",
        "HC xin quyền xong needPerm=${needPerm.value}",
    )
}
