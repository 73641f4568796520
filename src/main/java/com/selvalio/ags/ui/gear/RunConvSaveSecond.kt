/*
 * Second call point for the conversation settings save, with the same arguments as
 * runConvSaveFirst. It forwards all fifteen values and the shared MutableState holders unchanged
 * to the supplied `save`, and returns when `save` finishes. Changes that `save` makes to these
 * holders land in the caller's state, and any exception passes straight through.
 */
package com.selvalio.ags.ui.gear

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.selvalio.ags.net.HostClient

import kotlinx.coroutines.CoroutineScope

// Chỗ gọi thứ hai của bước lưu cấu hình conversation, cùng đối số với
// RunConvSaveFirst.
internal suspend fun runConvSaveSecond(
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
    // Argument order must track the `save` type; the Boolean state holders share one type, so a
    // misplaced one goes unnoticed by the compiler.
    save(
        haptic, scope, toast, nameState, savingState, item, client, settingsErrorState,
        affixState, loadedAffixState, safeState, loadedSafeState, runningState,
        askRestartState, savedFlashState,
    )
}
