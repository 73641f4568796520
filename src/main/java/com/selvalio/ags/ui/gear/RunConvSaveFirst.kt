/*
 * Runs one conversation settings save by passing the sheet's state to the caller-supplied suspend
 * `save`. It forwards the other fifteen arguments unchanged and in declared order, then suspends
 * until `save` returns. The MutableState holders are shared with the caller, so any value `save`
 * writes, such as saving, error or restart prompt, is seen by the sheet. Nothing is caught here,
 * so an exception from `save` reaches the caller.
 */
package com.selvalio.ags.ui.gear

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.selvalio.ags.net.HostClient

import kotlinx.coroutines.CoroutineScope

// Một chỗ gọi bước lưu cấu hình conversation: chuyển toàn bộ trạng thái sheet
// cho `save`.
internal suspend fun runConvSaveFirst(
    haptic: HapticFeedback,
    scope: CoroutineScope,
    toast: (String) -> Unit,
    nameState: MutableState<String>,
    savingState: MutableState<Boolean>,
    item: GearItem.Conv,
    client: HostClient,
    settingsErrorState: MutableState<String?>,
    affixState: MutableState<HostClient.Affix?>,
    loadedAffixState: MutableState<HostClient.Affix?>,
    safeState: MutableState<Boolean>,
    loadedSafeState: MutableState<Boolean>,
    runningState: MutableState<Boolean>,
    askRestartState: MutableState<Boolean>,
    savedFlashState: MutableState<Boolean>,
    save: suspend (
        HapticFeedback,
        CoroutineScope,
        (String) -> Unit,
        MutableState<String>,
        MutableState<Boolean>,
        GearItem.Conv,
        HostClient,
        MutableState<String?>,
        MutableState<HostClient.Affix?>,
        MutableState<HostClient.Affix?>,
        MutableState<Boolean>,
        MutableState<Boolean>,
        MutableState<Boolean>,
        MutableState<Boolean>,
        MutableState<Boolean>,
    ) -> Unit,
) {
    // Order must match the function type exactly: six parameters are MutableState<Boolean>, so
    // swapping two of them, for example safeState and runningState, still compiles but hands
    // `save` the wrong holder.
    save(
        haptic, scope, toast, nameState, savingState, item, client, settingsErrorState,
        affixState, loadedAffixState, safeState, loadedSafeState, runningState,
        askRestartState, savedFlashState,
    )
}
