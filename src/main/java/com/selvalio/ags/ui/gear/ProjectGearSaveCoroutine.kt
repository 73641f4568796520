/*
 * Suspend entry point for saving project settings; it forwards the saving flag, project, client,
 * name, load error, current and loaded affix, haptics and toast unchanged to saveProject, in the
 * same order.
 */
package com.selvalio.ags.ui.gear

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient

internal suspend fun ProjectGearSaveCoroutine(
    saving: MutableState<Boolean>,
    project: AGSProject,
    client: HostClient,
    nameState: MutableState<String>,
    loadErrorState: MutableState<String>,
    affixState: MutableState<HostClient.Affix>,
    loadedAffixState: MutableState<HostClient.Affix>,
    haptic: HapticFeedback,
    toast: (String) -> Unit,
) {
    saveProject(
        saving,
        project,
        client,
        nameState,
        loadErrorState,
        affixState,
        loadedAffixState,
        haptic,
        toast,
    )
}
