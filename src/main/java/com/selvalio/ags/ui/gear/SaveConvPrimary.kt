/*
 * Forwards a save request for a GearItem.Conv to saveConv, passing every argument through
 * unchanged and in the same order, so saveConv works on the caller's own MutableState holders and
 * callbacks.
 */
package com.selvalio.ags.ui.gear

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope

/**
 * Because it is suspend, it can only be called from a coroutine or from another suspend function.
 */
internal suspend fun SaveConvPrimary(
    feedback: HapticFeedback,
    scope: CoroutineScope,
    toast: (String) -> Unit,
    name: MutableState<String>,
    saving: MutableState<Boolean>,
    item: GearItem.Conv,
    client: HostClient,
    settingsError: MutableState<String?>,
    affix: MutableState<HostClient.Affix>,
    loadedAffix: MutableState<HostClient.Affix>,
    safe: MutableState<Boolean>,
    loadedSafe: MutableState<Boolean>,
    running: MutableState<Boolean>,
    askRestart: MutableState<Boolean>,
    savedFlash: MutableState<Boolean>,
) {
    saveConv(feedback, scope, toast, name, saving, item, client, settingsError, affix, loadedAffix, safe, loadedSafe, running, askRestart, savedFlash)
}
